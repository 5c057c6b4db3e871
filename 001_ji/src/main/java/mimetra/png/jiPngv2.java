/*
 * Holds three fixed integer constants and an ENABLED flag that is true.
 */
package mimetra.png;

public class jiPngv2 {
	public static final int v1 = 4;
	public static final int v2 = 0;
	public static final int v3 = 66;
	public static final boolean ENABLED = true;

}
