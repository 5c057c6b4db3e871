package ji.res;

/**
 * Checks the version a loaded native library reports against the viewer version: it must
 * report one, with the viewer's major and minor version.
 */
public abstract class LibraryVerifier
{
	protected final String logName;

	protected LibraryVerifier(String logName)
	{
		this.logName = logName;
	}

	public abstract int getMajorVersion();

	public abstract int getMinorVersion();

	public abstract int getBuildVersion();

	public abstract String getDescription();

	public abstract boolean isTracing();

	public abstract String getLibraryId();

	public abstract String getViewerVersion();

	/** An empty string if the library fits, else the error message. */
	public String verify(Object parent, boolean pdfLibrary, boolean fromDownload, boolean autoUpdate)
	{
		int[] lib;
		try {
			lib = new int[] { getMajorVersion(), getMinorVersion(), getBuildVersion() };
		} catch (LinkageError e) {
			return getDescription() + ": library not loaded (" + e.getMessage() + ")";
		}
		int[] viewer = LicenseChecker.parseVersion(getViewerVersion(), true);
		if (lib[0] > 0 && lib[0] == viewer[0] && lib[1] == viewer[1]) {
			return "";
		}
		return getDescription() + " [" + getLibraryId() + "]: library version " + lib[0] + "." + lib[1] + "." + lib[2]
			+ " does not fit viewer version " + getViewerVersion();
	}
}
