package ji.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Detects a byte order mark at the start of a stream. The mark stays in the stream until skipBom.
 */
public class BomInputStream extends PushbackInputStream {

	public enum Bom {
		NONE(null), UTF_32BE("UTF-32BE", 0, 0, 0xFE, 0xFF), UTF_32LE("UTF-32LE", 0xFF, 0xFE, 0, 0),
		UTF_8("UTF-8", 0xEF, 0xBB, 0xBF), UTF_16BE("UTF-16BE", 0xFE, 0xFF), UTF_16LE("UTF-16LE", 0xFF, 0xFE);

		private final String encodingName;
		private final int[] bytes;

		Bom(String encodingName, int... bytes) {
			this.encodingName = encodingName;
			this.bytes = bytes;
		}

		public String getEncodingName() {
			return encodingName;
		}
	}

	private final Bom bom;
	private boolean bomSkipped;

	public BomInputStream(InputStream in) throws IOException {
		super(in, 4);
		byte[] head = new byte[4];
		int n = 0;
		int r;
		while (n < 4 && (r = super.read(head, n, 4 - n)) > 0) {
			n += r;
		}
		unread(head, 0, n);
		Bom found = Bom.NONE;
		// UTF-32LE is tried before UTF-16LE, whose mark it begins with.
		for (Bom b : Bom.values()) {
			if (b != Bom.NONE && found == Bom.NONE && b.bytes.length <= n) {
				boolean match = true;
				for (int i = 0; i < b.bytes.length; i++) {
					match &= (head[i] & 0xff) == b.bytes[i];
				}
				found = match ? b : found;
			}
		}
		this.bom = found;
	}

	public Bom getBom() {
		return bom;
	}

	/** Reads past the mark; nothing when there is none or it was skipped already. */
	public void skipBom() throws IOException {
		if (bom != Bom.NONE && !bomSkipped && available() > 0) {
			skip(bom.bytes.length);
			bomSkipped = true;
		}
	}
}
