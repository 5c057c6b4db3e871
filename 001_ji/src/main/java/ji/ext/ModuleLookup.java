package ji.ext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Finds native modules loaded in this process, from the process's memory map
 * (/proc/self/maps; where there is none, no module is found).
 */
public class ModuleLookup
{
	/** The start address where the file is mapped into this process, or 0 if it is not loaded. */
	public long getModuleHandle(String file, String logName, Object unused)
	{
		File maps = new File("/proc/self/maps");
		if (file == null || !maps.canRead()) {
			return 0L;
		}
		BufferedReader r = null;
		try {
			String path = new File(file).getCanonicalPath();
			r = new BufferedReader(new FileReader(maps));
			for (String line; (line = r.readLine()) != null; ) {
				int at = line.indexOf('/');
				if (at > 0 && line.substring(at).trim().equals(path)) {
					return Long.parseLong(line.substring(0, line.indexOf('-')), 16);
				}
			}
		} catch (IOException e) {
			// unreadable: treated as not loaded
		} catch (NumberFormatException e) {
			// malformed line: treated as not loaded
		} finally {
			if (r != null) {
				try {
					r.close();
				} catch (IOException e) {
				}
			}
		}
		return 0L;
	}
}
