package garrarel.pdf;

/**
 * Version Information for PDF Packages.
 */
public class jiPDFv2 {

	/**
	 * Major version number.
	 */
	public static final int v1 = 4;
	/**
	 * Minor version number.
	 */
	public static final int v2 = 0;
	/**
	 * Build number.
	 */
	public static final int v3 = 66;

	/**
	 * Whether PDF support is enabled.
	 */
	public static final boolean ENABLED = true;

}
