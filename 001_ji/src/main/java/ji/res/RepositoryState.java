package ji.res;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Records which version last used the repository (the file "version" in its root).
 */
public class RepositoryState
{
	/** True (and the record updated) if the repository was last used by another version or never. */
	public static synchronized boolean hasVersionChanged(String logName)
	{
		File root = ResourceLocator.getRoot();
		File record = new File(root, "version");
		String current = String.valueOf(LicenseChecker.getVersion(logName, true));
		Properties p = new Properties();
		try {
			if (record.isFile()) {
				FileInputStream in = new FileInputStream(record);
				try {
					p.load(in);
				} finally {
					in.close();
				}
			}
			if (current.equals(p.getProperty("version"))) {
				return false;
			}
			root.mkdirs();
			p.setProperty("version", current);
			FileOutputStream out = new FileOutputStream(record);
			try {
				p.store(out, null);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// an unreadable record counts as a change
		}
		return true;
	}
}
