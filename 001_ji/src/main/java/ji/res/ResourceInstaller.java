package ji.res;

import java.io.File;

/** Installs resource bundles (e.g. redaction engines) into the local repository. */
public class ResourceInstaller extends ResourceDownloader
{
	public static String getInstallDir(String context)
	{
		File dir = new File(ResourceLocator.getBaseDir(context), "install");
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/** The local copy of an installed resource: the given file, else the one in the install directory; null if absent. */
	public static String getLocalPath(String resource, File bundle, String context)
	{
		File f = bundle != null ? bundle : new File(getInstallDir(context), resource);
		return f.isFile() ? f.getAbsolutePath() : null;
	}
}
