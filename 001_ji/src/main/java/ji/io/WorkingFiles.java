package ji.io;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The working directory of a server, registered under the server's name, with the file operations
 * to use on it.
 */
public class WorkingFiles {

	/** File operations on a working area; paths are given as parent and name. */
	public interface FileOperations {
		boolean createDirectories(String parent, String subdir) throws IOException;

		boolean isDirectory(String parent, String fileName) throws IOException;

		boolean isLocked(String parent);

		boolean exists(String parent, String fileName);

		void release(String parent);

		boolean remove(String parent, String fileName, boolean checkForValues) throws IOException;

		boolean delete(String parent, String fileName) throws IOException;
	}

	private static final Map<String, WorkingFiles> AREAS = new HashMap<String, WorkingFiles>();

	private final String path;
	private final FileOperations operations;

	private WorkingFiles(String path, FileOperations operations) {
		this.path = path;
		this.operations = operations;
	}

	/**
	 * Registers (or replaces) the area of a name. The owner and the two flags name the area's use
	 * in the bootstrap's file transfer area; they do not change what this class does.
	 */
	public static synchronized void register(String name, String path, String owner, boolean remote, boolean shared,
			FileOperations operations) {
		AREAS.put(name, new WorkingFiles(path, operations));
	}

	/** The area registered under the name, or null. */
	public static synchronized WorkingFiles get(String name) {
		return AREAS.get(name);
	}

	public String getPath() {
		return path;
	}

	/** Deletes everything inside the directory, the directory itself kept; nothing while it is locked. */
	public void clear() {
		if (operations.isLocked(path)) {
			return;
		}
		try {
			clear(new File(path));
		} catch (IOException e) {
			// files that cannot be deleted stay
		} finally {
			operations.release(path);
		}
	}

	private void clear(File dir) throws IOException {
		File[] children = dir.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			if (children[i].isDirectory()) {
				clear(children[i]);
			}
			operations.delete(children[i].getPath(), children[i].getName());
		}
	}
}
