package ji.res;

import java.net.URL;

/** Gives the bytes of the server's version resource. */
public interface ServerVersionSource
{
	byte[] getServerVersionBytes(URL context, ClassLoader classLoader, String defaultLicense) throws Exception;
}
