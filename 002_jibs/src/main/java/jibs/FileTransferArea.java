package jibs;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * A registered working area: a directory, by key, with the file operations used on it.
 */
public class FileTransferArea
	{
	/** The file operations of an area (local or remote). */
	public interface FileOperations
		{
		boolean makeDirectories(String dirName, String command) throws IOException;

		boolean isDirectory(String fileName, String command) throws IOException;

		boolean isRemote(String fileName);

		boolean exists(String fileName, String connectorId);

		void release(String fileName);

		boolean delete(String fileName, String connectorId, boolean recurse) throws IOException;
		}

	private static final HashMap areas = new HashMap();

	private final String key;
	private final String directory;
	private final String owner;
	private final FileOperations operations;

	private FileTransferArea(String key, String directory, String owner, FileOperations operations)
		{
		this.key = key;
		this.directory = directory;
		this.owner = owner;
		this.operations = operations;
		}

	/**
	 * Registers (or replaces) the area under a key.
	 */
	public static void register(String key, String directory, String owner, boolean readOnly, boolean shared, FileOperations operations)
		{
		if (WorkingAreaConfig.get(key) == null)
			WorkingAreaConfig.setup(key, readOnly, shared, false, null);
		synchronized (areas)
			{
			areas.put(key, new FileTransferArea(key, directory, owner, operations));
			}
		}

	public static FileTransferArea get(String key)
		{
		synchronized (areas)
			{
			return (FileTransferArea) areas.get(key);
			}
		}

	public String getDirectory()
		{
		return directory;
		}

	/**
	 * Deletes the working files inside the area, when its configuration allows clearing it. The
	 * folders in it (client logs, caches, extracted jars) are kept for the servlets that made them.
	 */
	public void empty()
		{
		WorkingAreaConfig config = WorkingAreaConfig.get(key);
		if (config == null || !config.clearable || config.readOnly || operations.isRemote(directory))
			return;
		File[] children = new File(directory).listFiles();
		if (children == null)
			return;
		for (int i = 0; i < children.length; i++)
			{
			try
				{
				if (!operations.isDirectory(children[i].getPath(), owner))
					operations.delete(children[i].getPath(), owner, false);
				}
			catch (IOException e)
				{
				// left for the next emptying
				}
			}
		}
	}
