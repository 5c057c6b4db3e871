package ji.net.multipart;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import ji.http.ResponseHeader;
import ji.net.DataTransfer;
import ji.v1event.EventSink;

/**
 * Reads a "text/v1-multipart-response" reply as ji.server.response.MultipartResponse writes it:
 * feedback parts of "Class:Type:message" lines, told to the transfer as feedback events, and
 * document parts (a file name or a non-text type), handed to the part handler. The writer leaves an
 * empty line after each delimiter, so empty lines before a part's headers are skipped.
 */
public class MultipartResponse {

	private final DataTransfer owner;
	private final ResponseHeader header;
	private final PartHandler handler;
	private boolean complete;

	public MultipartResponse(DataTransfer owner, ResponseHeader header, PartHandler handler, EventSink eventSink,
			String logId) {
		this.owner = owner;
		this.header = header;
		this.handler = handler;
	}

	public PartHandler getPartHandler() {
		return handler;
	}

	/** True once the closing delimiter has been read. */
	public boolean isComplete() {
		return complete;
	}

	public void release() {
		handler.release();
	}

	public static String readLine(InputStream in) throws IOException {
		return MultipartParser.readLine(in);
	}

	public void read(InputStream input) throws IOException {
		String boundary = header.getHeaderParam("Content-Type", "boundary");
		if (boundary == null) {
			throw new IOException("No multipart boundary in the reply");
		}
		InputStream in = new BufferedInputStream(input);
		byte[] delimiter = ("\r\n--" + boundary).getBytes("ISO-8859-1");
		boolean more = MultipartParser.scan(in, delimiter, null, 2);
		while (more) {
			String rest = readLine(in);
			if (rest == null || rest.startsWith("--")) {
				complete = rest != null;
				return;
			}
			PartHeaders headers = new PartHeaders();
			String line;
			while ((line = readLine(in)) != null && line.length() == 0) {
				// the writer's empty line after the delimiter
			}
			for (; line != null && line.length() > 0; line = readLine(in)) {
				int colon = line.indexOf(':');
				if (colon > 0) {
					headers.addField(new HeaderField(line.substring(0, colon).trim(), line.substring(colon + 1).trim()));
				}
			}
			if (line == null) {
				return;
			}
			String type = headers.getHeader("Content-Type");
			if (headers.getParameter("Content-Disposition", "filename") != null
					|| (type != null && !type.trim().toLowerCase(Locale.ENGLISH).startsWith("text/"))) {
				OutputStream out = handler.begin(headers);
				try {
					more = MultipartParser.scan(in, delimiter, out, 0);
				} catch (IOException e) {
					handler.discard();
					throw e;
				}
				handler.end();
			} else {
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				more = MultipartParser.scan(in, delimiter, text, 0);
				for (String l : text.toString("UTF-8").split("\r?\n")) {
					feedback(l);
				}
			}
		}
	}

	/** Completion:OK 0, Completion:FAILED 1, any TERMINAL 13, data:input 20; other lines tell nothing. */
	private void feedback(String line) {
		String[] f = line.split(":", 3);
		if (f.length < 2) {
			return;
		}
		if ("Completion".equals(f[0]) && "OK".equals(f[1])) {
			owner.fireFeedback(0);
		} else if ("Completion".equals(f[0]) && "FAILED".equals(f[1])) {
			owner.fireFeedback(1);
		} else if ("TERMINAL".equals(f[1])) {
			owner.fireFeedback(13);
		} else if ("data".equals(f[0]) && "input".equals(f[1])) {
			owner.fireFeedback(20);
		}
	}
}
