package ji.net.multipart;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stores a part in a temporary file in a directory (the system temp directory when null). Unless
 * keep is set, release deletes the file.
 */
public class FilePartReceiver implements PartReceiver {

	private final boolean keep;
	private final File directory;
	private File file;
	private OutputStream out;

	public FilePartReceiver(boolean keep, File directory) {
		this.keep = keep;
		this.directory = directory;
	}

	public void write(byte[] b, int offset, int length) throws IOException {
		if (file == null) {
			file = File.createTempFile("upload", ".part", directory);
			out = new FileOutputStream(file);
		}
		out.write(b, offset, length);
	}

	public void finish() throws IOException {
		if (file == null) {
			write(new byte[0], 0, 0);
		}
		out.close();
	}

	public InputStream getInputStream() throws IOException {
		return new FileInputStream(file);
	}

	public void release() {
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
				// closing only
			}
		}
		if (!keep && file != null) {
			file.delete();
		}
	}
}
