package view.util;

public class HexUtils {

	/** Two lower-case hex digits. */
	public static String toHex(byte b) {
		return Integer.toHexString((b & 0xff) | 0x100).substring(1);
	}
}
