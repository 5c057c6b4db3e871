package ji.net;

/**
 * Limits a client connection sets on what is sent to it.
 */
public class NetUtil {

	/** The most bits per pixel the request allows, or 0 for no limit. */
	public static int getColorLimit(String context, int maxBits) {
		return maxBits > 0 ? maxBits : 0;
	}
}
