package jibs;

/**
 * Reverses the escaping of the burner's status and completion messages (URL encoding, a space as '+').
 */
public class StringUnescaper
	{
	public static String unescape(String text)
		{
		return text == null ? null : java.net.URLDecoder.decode(text);
		}
	}
