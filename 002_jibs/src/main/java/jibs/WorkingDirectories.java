package jibs;

import java.io.File;
import java.io.IOException;

/**
 * Creates working directories where a plain mkdirs failed: each missing level is made in turn, so a
 * level made at the same time by another thread or process does not fail the whole path.
 */
public class WorkingDirectories
	{
	/**
	 * @param path the directory to create
	 * @param key the working path setting the directory belongs to, for the message
	 * @return true if the directory exists afterwards
	 */
	public static boolean create(String path, String key) throws Exception
		{
		File dir = new File(path).getAbsoluteFile();
		if (dir.isDirectory())
			return true;
		File parent = dir.getParentFile();
		if (parent != null && !parent.isDirectory())
			create(parent.getPath(), key);
		if (!dir.mkdir() && !dir.isDirectory())
			throw new IOException("Cannot create directory " + dir + " for " + key);
		return true;
		}
	}
