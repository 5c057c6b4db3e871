package startji.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CryptoUtil {

	/**
	 * Reads a resource stream. A plain resource (<code>encrypted</code> false) is passed through unchanged.
	 * The hidden (encoded) form has no decoder in this code base, so such a stream is refused.
	 */
	public static class DecryptingInputStream extends FilterInputStream {

		public DecryptingInputStream(InputStream in, boolean encrypted, int expectedSize) throws IOException {
			super(in);
			if (encrypted) {
				in.close();
				throw new IOException("Encoded resource cannot be read");
			}
		}
	}
}
