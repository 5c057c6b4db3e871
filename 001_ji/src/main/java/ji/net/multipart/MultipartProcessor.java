package ji.net.multipart;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import ji.logging.jiLogger;

/**
 * Writes a control reply as a multipart/form-data body: each part is named by beginPart and holds
 * one "name=value" line per field (the value URL-encoded). MultipartParser reads it back. The
 * closing "--" of the last delimiter is left out, because the reply has no end call; the parser
 * takes the end of the input after a delimiter as the end of the body.
 */
public class MultipartProcessor {

	protected final String logSource;
	protected final jiLogger logger;
	protected final HttpServletResponse response;
	protected String alternateModuleName;
	protected String clientType;
	private final String boundary = "ji-part-" + Long.toHexString(System.nanoTime());
	private boolean started;

	public MultipartProcessor(String logSource, UploadHandler uploadHandler, jiLogger logger,
			HttpServletResponse response) {
		this.logSource = logSource;
		this.logger = logger;
		this.response = response;
	}

	public void setAlternateModuleName(String name) {
		this.alternateModuleName = name;
	}

	public void setClientType(String clientType) {
		this.clientType = clientType;
	}

	public void beginPart(String name) throws IOException {
		startPart("name=\"" + name + "\"\r\nContent-Type: text/plain; charset=UTF-8");
	}

	private void startPart(String disposition) throws IOException {
		if (!started) {
			response.setContentType("multipart/form-data; boundary=" + boundary);
			write("--" + boundary);
			started = true;
		}
		write("\r\nContent-Disposition: form-data; " + disposition + "\r\n\r\n");
	}

	/** Begins a part of a file; its content is written to the stream returned, then endPart is called. */
	public OutputStream beginFilePart(String name, String fileName, String contentType, long size) throws IOException {
		startPart("name=\"" + name + "\"; filename=\"" + fileName + "\"\r\nContent-Type: " + contentType
				+ "\r\nContent-Length: " + size);
		return response.getOutputStream();
	}

	public void writeField(String name, String value) throws IOException {
		write(name + "=" + java.net.URLEncoder.encode(value == null ? "" : value, "UTF-8") + "\r\n");
	}

	/** An option: its value, the number of its message and whether it is in force, as "value;id;flag". */
	public void writeOption(String name, boolean value, int messageId, boolean flag) throws IOException {
		writeField(name, value + ";" + messageId + ";" + flag);
	}

	public void endPart() throws IOException {
		write("\r\n--" + boundary);
		response.getOutputStream().flush();
	}

	protected void write(String text) throws IOException {
		OutputStream out = response.getOutputStream();
		out.write(text.getBytes("UTF-8"));
	}
}
