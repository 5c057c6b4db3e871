package startji.io;

import java.io.File;

public class Directories {

	/**
	 * Creates the directory and any missing parents, one level at a time, so that a level made
	 * meanwhile by another server instance does not count as a failure. True when it exists afterwards.
	 */
	public static boolean create(String path, String serverName) {
		File dir = new File(path);
		File parent = dir.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.isDirectory())
			create(parent.getPath(), serverName);
		dir.mkdir();
		return dir.isDirectory();
	}
}
