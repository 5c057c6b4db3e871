package startji.io;

import java.io.File;

public class Directories {

	/**
	 * Creates the directory and any missing parents, one level at a time, so that a level made
	 * meanwhile by another server instance does not count as a failure. True when it exists afterwards.
	 */
	public static boolean create(String path, String serverName) {
		try {
			return jibs.WorkingDirectories.create(path, serverName);
		} catch (Exception e) {
			return new File(path).isDirectory();
		}
	}
}
