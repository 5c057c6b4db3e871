package ji.res;

import java.io.File;

/**
 * The local resource repository: one directory per viewer version under
 * <code>&lt;java.io.tmpdir&gt;/ji-repository</code>, so that resources of another version are
 * never picked up (see RepositoryState and LicenseChecker.deleteResources).
 */
public class ResourceLocator
{
	static File getRoot()
	{
		return new File(System.getProperty("java.io.tmpdir"), "ji-repository");
	}

	/** The repository directory of this version (created if needed). */
	public static String getBaseDir(String context)
	{
		String version = LicenseChecker.getVersion(context, true);
		File dir = new File(getRoot(), version != null ? version : "unversioned");
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	public static String getBaseDirectory(String context)
	{
		return getBaseDir(context);
	}

	static void delete(File f)
	{
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		f.delete();
	}
}
