package view.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.SystemColor;
import java.io.File;

import ji.res.ResourceLocator;

/** State of the viewing environment: status text, enabled flag, licensed features. */
public class EnvironmentCheck {

	private static volatile boolean enabled = true;
	private static volatile String statusMessage;
	private static volatile boolean busy;
	private static volatile int busyMessage;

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

	/** Recorded only: the server shows no busy cursor. The message is a numbered message. */
	public static void setBusy(boolean on, int message, Object parent, Object sink) {
		busy = on;
		busyMessage = message;
	}

	/** The resource repository of the context, ending in a separator. */
	public static String getResourceBase(String context) {
		return ResourceLocator.getBaseDir(context) + File.separator;
	}

	/** Where libraries are installed: the repository. */
	public static String getLibraryBase() {
		return ResourceLocator.getBaseDir(null);
	}

	public static String getLibraryPath(String context) {
		return ResourceLocator.getBaseDir(context);
	}

	/** The server reaches its own resources. */
	public static boolean isOffline() {
		return false;
	}

	/** The server keeps its resources in the repository, as a downloaded viewer does. */
	public static boolean isLocalInstall() {
		return false;
	}

	/** There is no client on the server. */
	public static Object getClientInfo(String context) {
		return null;
	}

	public static void resetDownload(Object context) {
		ViewerUtil.setAborted(false);
	}

	/** Filters are installed with the server's classes, so every one that is asked for is there. */
	public static boolean isFilterAvailable(String filterName) {
		return true;
	}

	public static boolean isContentTypeAvailable(String contentType) {
		return contentType != null;
	}

	public static void setComponentBounds(Component c, int x, int y, int width, int height) {
		c.setBounds(x, y, width, height);
	}

	/** The look of a context's panels: the system's control colors. */
	public static Look getEnvironment(String context) {
		return LOOK;
	}

	private static final Look LOOK = new Look();

	public static class Look {
		public Color getBorderColor() {
			return SystemColor.controlShadow;
		}

		public Color getBorderHighlightColor() {
			return SystemColor.controlLtHighlight;
		}
	}
}
