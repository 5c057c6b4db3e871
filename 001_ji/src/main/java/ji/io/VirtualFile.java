package ji.io;

import java.io.IOException;

/**
 * A data source used as a file of its own: the splitter's input, scratch and rendered files.
 */
public class VirtualFile extends DataSource {

	public VirtualFile(String name, boolean write, boolean append, int bufferSize, boolean flag5, boolean flag6,
			String context, boolean flag8, boolean cached, boolean flag10) throws IOException {
		super(name, write, append, bufferSize, flag5, flag6, context, flag8, cached, flag10);
	}

	public VirtualFile(String name, boolean write, boolean append, int bufferSize, boolean flag5, String context,
			boolean cached) throws IOException {
		super(name, write, append, bufferSize, flag5, false, context, false, cached, false);
	}

	public long size() throws IOException {
		return getSize();
	}
}
