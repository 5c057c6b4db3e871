package view.util;

/** State of the viewing environment: status text, enabled flag, licensed features. */
public class EnvironmentCheck {

	private static volatile boolean enabled = true;
	private static volatile String statusMessage;

	public static boolean isEnabled() {
		return enabled;
	}

	public static void setEnabled(boolean on) {
		enabled = on;
	}

	/** The current status text (null clears it). */
	public static void setStatusMessage(String message) {
		statusMessage = message;
	}

	/** The text, left-padded with the character to the length ("1f", 8, '0' gives "0000001f"). */
	public static String pad(String text, int length, char c) {
		StringBuffer sb = new StringBuffer();
		for (int i = text.length(); i < length; i++)
			sb.append(c);
		return sb.append(text).toString();
	}

	/** No licence key is accepted in this code base, so the licensed features stay off. */
	public static boolean hasLicenseKey(String context) {
		return false;
	}

	public static boolean isBurnLicensed(String context) {
		return hasLicenseKey(context);
	}

	public static boolean isRedactionLicensed(String context) {
		return hasLicenseKey(context);
	}

	public static String getDefaultDir() {
		return System.getProperty("user.dir");
	}
}
