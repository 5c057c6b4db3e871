package ji.net.multipart;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import ji.http.HttpHeaders;
import ji.http.HttpInfo;
import ji.logging.jiLogger;

/**
 * Reads a multipart body (multipart/form-data or multipart/related; the boundary comes from the
 * Content-Type of the HttpInfo). Form fields are kept as text; a part with a filename, or with a
 * Content-Type that is not text, goes to the receiver the upload handler gives for it.
 */
public class MultipartParser {

	private final String logSource;
	private final UploadHandler uploadHandler;
	private final jiLogger logger;
	private HttpInfo httpInfo;
	private boolean traceRequest;
	private MultipartData data;

	public MultipartParser(String logSource, UploadHandler uploadHandler, jiLogger logger) {
		this.logSource = logSource;
		this.uploadHandler = uploadHandler;
		this.logger = logger;
	}

	public void setHttpInfo(HttpInfo httpInfo) {
		this.httpInfo = httpInfo;
	}

	public void setTraceRequest(boolean traceRequest) {
		this.traceRequest = traceRequest;
	}

	public void parse(InputStream input) throws IOException {
		String boundary = httpInfo == null ? null : HttpHeaders.getParameter(httpInfo.contentType, "boundary");
		if (boundary == null || boundary.length() == 0) {
			throw new IOException("No multipart boundary in content type "
					+ (httpInfo == null ? null : httpInfo.contentType));
		}
		MultipartData result = new MultipartData();
		InputStream in = new BufferedInputStream(input);
		byte[] delimiter = ("\r\n--" + boundary).getBytes("ISO-8859-1");
		boolean done = false;
		try {
			// The body may begin with the delimiter itself, without a line break before it.
			boolean more = scan(in, delimiter, null, 2);
			while (more && !atCloseDelimiter(in)) {
				PartHeader part = readHeaders(in, result);
				more = readBody(in, delimiter, part);
			}
			done = true;
		} finally {
			if (!done) {
				release(result);
			}
		}
		this.data = result;
	}

	/** Reads the headers of a part; a part with a file name or non-text content is a FilePart. */
	private PartHeader readHeaders(InputStream in, MultipartData owner) throws IOException {
		PartHeaders headers = new PartHeaders();
		String line;
		String pending = null;
		while ((line = readLine(in)) != null && line.length() > 0) {
			if ((line.startsWith(" ") || line.startsWith("\t")) && pending != null) {
				pending += " " + line.trim();
			} else {
				addHeader(headers, pending);
				pending = line;
			}
		}
		addHeader(headers, pending);
		String type = headers.getHeader("Content-Type");
		boolean file = headers.getParameter("Content-Disposition", "filename") != null
				|| (type != null && !type.trim().toLowerCase(Locale.ENGLISH).startsWith("text/"));
		PartHeader part = file ? new FilePart(owner) : new PartHeader(owner);
		part.fields.addAll(headers.fields);
		if (traceRequest && logger != null) {
			logger.log(logSource + ": part " + part.toString().trim().replace("\r\n", "; "));
		}
		owner.getParts().add(part);
		return part;
	}

	private static void addHeader(PartHeaders headers, String line) {
		int colon = line == null ? -1 : line.indexOf(':');
		if (colon > 0) {
			headers.addField(new HeaderField(line.substring(0, colon).trim(), line.substring(colon + 1).trim()));
		}
	}

	/** Reads the body of a part up to the next delimiter; false at the end of the input. */
	private boolean readBody(InputStream in, byte[] delimiter, PartHeader part) throws IOException {
		if (part instanceof FilePart) {
			final FilePart filePart = (FilePart) part;
			filePart.receiver = uploadHandler == null ? null : uploadHandler.createReceiver(part);
			if (filePart.receiver == null) {
				filePart.receiver = new FilePartReceiver(false, null);
			}
			OutputStream out = new BufferedOutputStream(new OutputStream() {
				@Override
				public void write(int b) throws IOException {
					write(new byte[] { (byte) b }, 0, 1);
				}

				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					filePart.receiver.write(b, off, len);
					filePart.length += len;
				}
			}, 8192);
			boolean more;
			try {
				more = scan(in, delimiter, out, 0);
				out.flush();
			} finally {
				filePart.receiver.finish();
			}
			return more;
		}
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		boolean more = scan(in, delimiter, text, 0);
		String charset = part.getParameter("Content-Type", "charset");
		part.text = text.toString(charset == null ? "UTF-8" : charset);
		return more;
	}

	/**
	 * Copies bytes to out (when not null) up to the delimiter, which is consumed; matched bytes of
	 * the delimiter may be taken as already read. False when the input ended first. The delimiter
	 * holds '\r' only at index 0, so a failed match can restart only at a '\r'.
	 */
	static boolean scan(InputStream in, byte[] delimiter, OutputStream out, int matched)
			throws IOException {
		int c;
		while ((c = in.read()) != -1) {
			if (c == (delimiter[matched] & 0xff)) {
				if (++matched == delimiter.length) {
					return true;
				}
				continue;
			}
			if (out != null) {
				out.write(delimiter, 0, matched);
			}
			matched = c == '\r' ? 1 : 0;
			if (matched == 0 && out != null) {
				out.write(c);
			}
		}
		if (out != null) {
			out.write(delimiter, 0, matched);
		}
		return false;
	}

	/** After a delimiter: "--" ends the body; otherwise the rest of the delimiter line is skipped. */
	private static boolean atCloseDelimiter(InputStream in) throws IOException {
		in.mark(2);
		if (in.read() == '-' && in.read() == '-') {
			return true;
		}
		in.reset();
		return readLine(in) == null;
	}

	/** A line without its CRLF (or LF), in ISO-8859-1; null at the end of the input. */
	static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			sb.append((char) c);
		}
		if (c == -1 && sb.length() == 0) {
			return null;
		}
		int len = sb.length();
		return len > 0 && sb.charAt(len - 1) == '\r' ? sb.substring(0, len - 1) : sb.toString();
	}

	public MultipartData getData() {
		return data;
	}

	public MultipartData getFormParameters() {
		return data;
	}

	/** The module to serve the request: form field "module", else "op", normalised. */
	public String getModuleName() throws IOException {
		String module = normalize(parsed().getValue("module"));
		return module != null ? module : getAlternateModuleName();
	}

	/** The operation within the module: form field "op", normalised. */
	public String getAlternateModuleName() throws IOException {
		return normalize(parsed().getValue("op"));
	}

	/** The reply type the client asks for: form field "accept", or null. */
	public String getAcceptType() throws IOException {
		return MimeTypes.normalize(parsed().getValue("accept"));
	}

	private MultipartData parsed() throws IOException {
		if (data == null) {
			throw new IOException("Multipart request not parsed");
		}
		return data;
	}

	/** Deletes the temporary files of the file parts. */
	public void release() {
		release(data);
	}

	private static void release(MultipartData data) {
		if (data != null) {
			for (PartHeader p : data.getParts()) {
				if (p instanceof FilePart && ((FilePart) p).receiver instanceof FilePartReceiver) {
					((FilePartReceiver) ((FilePart) p).receiver).release();
				}
			}
		}
	}

	/**
	 * A module or operation name trimmed and lower-cased; null when blank. A dotted entry point names
	 * its module by the first part ("com.viewone.htmlviewer" is served by module "com").
	 */
	public static String normalize(String name) {
		if (name == null || name.trim().length() == 0) {
			return null;
		}
		String n = name.trim().toLowerCase(Locale.ENGLISH);
		int dot = n.indexOf('.');
		return dot > 0 ? n.substring(0, dot) : n;
	}
}
