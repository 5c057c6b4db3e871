package jibs;

import java.util.Base64;

/**
 * Base64 text for binary data, with flags: URL_SAFE uses '-' and '_' in place of '+' and '/', NO_PADDING
 * leaves out the trailing '='.
 */
public class TextEncoding
	{
	public static final int NO_PADDING = 1;
	public static final int URL_SAFE = 8;

	public static String encode(byte[] data, int flags)
		{
		Base64.Encoder encoder = (flags & URL_SAFE) != 0 ? Base64.getUrlEncoder() : Base64.getEncoder();
		if ((flags & NO_PADDING) != 0)
			encoder = encoder.withoutPadding();
		return encoder.encodeToString(data);
		}

	/**
	 * @throws IllegalArgumentException if the text is not base64 of that kind
	 */
	public static byte[] decode(byte[] text, int offset, int length, int flags)
		{
		String s = new String(text, offset, length, java.nio.charset.StandardCharsets.ISO_8859_1).trim();
		return ((flags & URL_SAFE) != 0 ? Base64.getUrlDecoder() : Base64.getDecoder()).decode(s);
		}
	}
