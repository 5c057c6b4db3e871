package ji.res;

/** The version a client of the server reports (X-Client-Version). */
public class Version
{
	public static String getVersion(String logName, boolean full)
	{
		return LicenseChecker.getVersion(logName, full);
	}
}
