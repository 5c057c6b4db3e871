package ji.res;

/** Identity of the running application, for titles of user messages. */
public class StreamerContext
{
	public static String getApplicationTitle(String logName)
	{
		String version = LicenseChecker.getVersion(logName, true);
		return "Document Viewer" + (version != null ? " " + version : "");
	}
}
