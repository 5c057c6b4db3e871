package ji.server.util;

import java.net.URL;

import ji.res.LicenseChecker;
import ji.res.ServerVersionSource;

/**
 * Implementation for ServerVersionSource with a fallback where the resource does not exist.
 */
public class jiServerV2 implements ServerVersionSource
{
	@Override
	public byte[] getServerVersionBytes(
			URL context, 
			ClassLoader classLoader, 
			String defaultLicense)
			throws Exception 
	{
		byte s[];
		// The context URL and defaultLicense are used only when the resource cannot be found
		// through classLoader; otherwise the version comes from the class loader.
		if (!ResourceBootstrap.isResourceAvailable(classLoader))
		{
			// Resource not available: read the version from a location relative to the context
			URL version = new URL(context, LicenseChecker.getVersionPath());
			s = LicenseChecker.readVersionBytes(version, defaultLicense);
		}
		else
			s = ServerSupport.readVersionInfo(null, classLoader);
        return s;
	}
}
