package ji.server.external;

/**
 * The version of jiserver-external.jar, which jibs.UrlCodec.checkJarVersion compares with ji.res.jiv2:
 * the same major and minor version, and the build raised to the next even number.
 */
public class jiv2 {

	public static final int v1 = 4;

	public static final int v2 = 0;

	public static final int v3 = 66;

}
