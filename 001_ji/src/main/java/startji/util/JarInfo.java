package startji.util;

import ji.res.LicenseChecker;

/**
 * The installed (viewer) version and the server version of this build, as
 * <code>LicenseChecker.loadVersion</code> reads them.
 */
public class JarInfo
{
	private final String installed;
	private final String server;

	public JarInfo(String installed, String server)
	{
		this.installed = installed;
		this.server = server;
	}

	/** The installed or the server version, full ("4.0.65") or major.minor ("4.0"); null if unknown. */
	public String getVersion(boolean installedVersion, boolean full)
	{
		String v = installedVersion ? installed : server;
		if (v == null || full) {
			return v;
		}
		int[] p = LicenseChecker.parseVersion(v, true);
		return p[0] + "." + p[1];
	}

	public String getVersionString(boolean installedVersion, boolean full)
	{
		return getVersion(installedVersion, full);
	}

	/** True if both versions are known and belong together. */
	public boolean isValid()
	{
		return installed != null && server != null
			&& LicenseChecker.isPaired(LicenseChecker.parseVersion(installed, true), LicenseChecker.parseVersion(server, true));
	}
}
