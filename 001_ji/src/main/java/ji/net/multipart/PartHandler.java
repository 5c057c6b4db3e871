package ji.net.multipart;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import ji.io.StreamUtils;
import ji.net.DataTransfer;
import ji.server.response.Response;

/**
 * Takes the document parts of a reply: kept as files in the output directory when there is one
 * (the documents to store), else passed on to the response writer as parts.
 */
public class PartHandler {

	private final Response responseWriter;
	private final File outputDir;
	private final List<Part> documents = new ArrayList<Part>();
	private Part current;
	private OutputStream out;

	public PartHandler(Response responseWriter, DataTransfer owner, File outputDir, String logId) {
		this.responseWriter = responseWriter;
		this.outputDir = outputDir;
	}

	OutputStream begin(PartHeaders headers) throws IOException {
		current = new Part(headers, File.createTempFile("part", ".doc", outputDir));
		final OutputStream file = new BufferedOutputStream(new FileOutputStream(current.file));
		out = new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				file.write(b);
				current.length++;
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				file.write(b, off, len);
				current.length += len;
			}

			@Override
			public void close() throws IOException {
				file.close();
			}
		};
		return out;
	}

	void end() throws IOException {
		out.close();
		if (outputDir != null) {
			documents.add(current);
			return;
		}
		InputStream in = new FileInputStream(current.file);
		try {
			responseWriter.writePart(current.headers, in);
		} finally {
			in.close();
			current.file.delete();
		}
	}

	/** Drops the part begun last, whose content could not be read to its end. */
	void discard() {
		StreamUtils.closeQuietly(out);
		current.file.delete();
	}

	public Part[] getDocuments() {
		return documents.toArray(new Part[documents.size()]);
	}

	void release() {
		for (Part p : documents) {
			p.file.delete();
		}
		documents.clear();
	}
}
