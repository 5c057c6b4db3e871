package ji.io;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Hands out names of scratch files for one server id, in the temporary directory. Each name is
 * new: it names no existing file.
 */
public class ServerVersionChecker
{
	private static final HashMap instances = new HashMap();
	private static long counter = System.currentTimeMillis();

	private final String id;

	private ServerVersionChecker(String id)
	{
		this.id = id;
	}

	public static ServerVersionChecker getInstance(String id)
	{
		synchronized (instances) {
			ServerVersionChecker c = (ServerVersionChecker) instances.get(id);
			if (c == null) {
				c = new ServerVersionChecker(id);
				instances.put(id, c);
			}
			return c;
		}
	}

	/** A new file name "&lt;id&gt;-&lt;n&gt;.&lt;extension&gt;"; the file is created only if asked. */
	public String getTempFileName(String extension, boolean create) throws IOException
	{
		String safe = String.valueOf(id).replaceAll("[^A-Za-z0-9_.-]", "_");
		File dir = new File(System.getProperty("java.io.tmpdir"));
		File f;
		synchronized (instances) {
			do {
				f = new File(dir, safe + "-" + Long.toString(counter++, 36) + "." + extension);
			} while (f.exists());
		}
		if (create && !f.createNewFile()) {
			throw new IOException("Cannot create " + f);
		}
		return f.getAbsolutePath();
	}
}
