package ji.io;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The decoder's temporary and scratch file names, in the temporary files of its context.
 */
public class FileHelper {

	private static final AtomicLong COUNTER = new AtomicLong();
	private final TempFileManager files;

	private FileHelper(TempFileManager files) {
		this.files = files;
	}

	public static FileHelper getInstance(String context) {
		return new FileHelper(TempFileManager.getInstance(context));
	}

	/** A file name no other call returns. */
	public static String newName() {
		return "ji" + Long.toHexString(System.currentTimeMillis()) + "_" + COUNTER.incrementAndGet() + ".tmp";
	}

	public String createTempFileName() throws IOException {
		return files.createTempFileName("tmp");
	}

	/** The path of a scratch file of that name in the temp directory; deleted when the VM exits if asked. */
	public String getScratchFile(String name, boolean deleteOnExit) {
		File f = new File(files.getTempDirectory(), name);
		if (deleteOnExit) {
			f.deleteOnExit();
		}
		return f.getPath();
	}
}
