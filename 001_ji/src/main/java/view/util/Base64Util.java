package view.util;

import java.util.Base64;

public class Base64Util {

	/** Decodes len bytes of Base64 text from off; line breaks are skipped. */
	public static byte[] decode(byte[] data, int off, int len, int options) {
		byte[] part = new byte[len];
		System.arraycopy(data, off, part, 0, len);
		return Base64.getMimeDecoder().decode(part);
	}
}
