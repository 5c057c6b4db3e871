package ji.io;

import java.io.IOException;

import jibs.FileTransferArea;

/**
 * The working directory of a server, registered under the server's name with the file operations
 * to use on it: an area of the bootstrap's {@link FileTransferArea}, in the server's terms.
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

	private final FileTransferArea area;

	private WorkingFiles(FileTransferArea area) {
		this.area = area;
	}

	/** Registers (or replaces) the area of a name; the flags are the area's read-only and shared settings. */
	public static void register(String name, String path, String owner, boolean readOnly, boolean shared,
			final FileOperations ops) {
		FileTransferArea.register(name, path, owner, readOnly, shared, new FileTransferArea.FileOperations() {
			public boolean makeDirectories(String dirName, String command) throws IOException {
				return ops.createDirectories(dirName, command);
			}

			public boolean isDirectory(String fileName, String command) throws IOException {
				return ops.isDirectory(fileName, command);
			}

			public boolean isRemote(String fileName) {
				return ops.isLocked(fileName);
			}

			public boolean exists(String fileName, String connectorId) {
				return ops.exists(fileName, connectorId);
			}

			public void release(String fileName) {
				ops.release(fileName);
			}

			public boolean delete(String fileName, String connectorId, boolean recurse) throws IOException {
				return ops.remove(fileName, connectorId, recurse);
			}
		});
	}

	/** The area registered under the name, or null. */
	public static WorkingFiles get(String name) {
		FileTransferArea area = FileTransferArea.get(name);
		return area == null ? null : new WorkingFiles(area);
	}

	public String getPath() {
		return area.getDirectory();
	}

	/** Deletes the working files inside the directory, its folders kept, as its settings allow. */
	public void clear() {
		area.empty();
	}
}
