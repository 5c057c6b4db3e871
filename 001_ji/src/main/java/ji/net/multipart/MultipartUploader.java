/*
 * Collects named text fields and file parts in call order, writes them as a multipart/form-data
 * body into a temporary spool file, then posts that file with its exact length and any cookies,
 * turning a failed reply into a message node. Fields and parts must be added before post, since
 * the body is built from the list only when post runs.
 */
package ji.net.multipart;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.Cookie;

import ji.io.StreamUtils;
import ji.logging.jiLogger;
import ji.parser.xml.tag.jiMessageNode;

/**
 * Posts form fields and document parts as a multipart/form-data body. The body is spooled into a
 * file first (in the directory of a FileMultipartData) so that it is sent with its length.
 */
public class MultipartUploader {

	private final URL url;
	private final jiLogger logger;
	private final MultipartData data;
	/**
	 * Each entry is {name, value}, where value is a String text field or a Part whose file is
	 * copied in; the order of addition is the order in the body.
	 */
	private final List<Object[]> items = new ArrayList<Object[]>();
	private Cookie[] cookies;

	public MultipartUploader(String logId, URL url, jiLogger logger, MultipartData data) {
		this.url = url;
		this.logger = logger;
		this.data = data;
	}

	public void addParameter(String name, String value) {
		items.add(new Object[] { name, value });
	}

	public void addPart(String name, Part part) {
		items.add(new Object[] { name, part });
	}

	public void setCookies(Cookie[] cookies) {
		this.cookies = cookies;
	}

	/** Writes the body; the boundary must not occur in it. */
	void write(OutputStream out, String boundary) throws IOException {
		for (Object[] item : items) {
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + item[0] + "\"").getBytes("UTF-8"));
			if (item[1] instanceof Part) {
				Part part = (Part) item[1];
				String type = part.headers.getHeader("Content-Type");
				String fileName = part.headers.getParameter("Content-Disposition", "filename");
				// A filename parameter in the part's headers wins over the file's own name; a
				// missing Content-Type falls back to application/octet-stream.
				out.write(("; filename=\"" + (fileName != null ? fileName : part.file.getName()) + "\"\r\nContent-Type: "
						+ (type != null ? type : "application/octet-stream") + "\r\n\r\n").getBytes("UTF-8"));
				InputStream in = new FileInputStream(part.file);
				try {
					StreamUtils.copy(in, out, 8192);
				} finally {
					in.close();
				}
			} else {
				out.write(("\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + item[1]).getBytes("UTF-8"));
			}
			// This CRLF ends the content line and begins the next delimiter, so a reader's
			// CRLF-prefixed delimiter match takes it off again and the content gets no added
			// bytes.
			out.write("\r\n".getBytes("UTF-8"));
		}
		// The trailing "--" on the last delimiter tells the reader the body has ended.
		out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
	}

	/** Posts the body; null when the server took it, else the error (message 1425 with the server's reason). */
	public jiMessageNode post() throws IOException {
		String boundary = "ji-upload-" + Long.toHexString(System.nanoTime());
		// With no FileMultipartData the directory is null, so File.createTempFile uses the default
		// temporary directory.
		File spool = File.createTempFile("upload", ".body",
				data instanceof FileMultipartData ? ((FileMultipartData) data).directory : null);
		try {
			OutputStream body = new BufferedOutputStream(new FileOutputStream(spool));
			try {
				write(body, boundary);
			} finally {
				body.close();
			}
			HttpURLConnection hc = (HttpURLConnection) url.openConnection();
			hc.setDoOutput(true);
			hc.setRequestMethod("POST");
			// Spooling first is what makes the exact length known here, so the body is sent with a
			// fixed length rather than chunked.
			hc.setFixedLengthStreamingMode(spool.length());
			hc.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			StringBuilder cookie = new StringBuilder();
			for (int i = 0; cookies != null && i < cookies.length; i++) {
				cookie.append(i > 0 ? "; " : "").append(cookies[i].getName()).append('=').append(cookies[i].getValue());
			}
			if (cookie.length() > 0) {
				hc.setRequestProperty("Cookie", cookie.toString());
			}
			OutputStream out = hc.getOutputStream();
			InputStream in = new FileInputStream(spool);
			try {
				StreamUtils.copy(in, out, 8192);
			} finally {
				in.close();
				out.close();
			}
			int code = hc.getResponseCode();
			// A server error header takes precedence; a non-2xx status counts only when neither
			// header is present, e.g. a bare 500 gives "500" plus the status message.
			String error = hc.getHeaderField("X-Server-Error-Code");
			if (error == null) {
				error = hc.getHeaderField("X-Server-Error");
			}
			if (code / 100 != 2 && error == null) {
				error = code + " " + hc.getResponseMessage();
			}
			hc.disconnect();
			if (error != null) {
				if (logger != null) {
					logger.log("Upload to " + url + " failed: " + error);
				}
				return new jiMessageNode(1425, new String[] { error });
			}
			return null;
		} finally {
			// The delete is attempted even when writing or posting throws, so a failure does not
			// leave the spool file behind.
			spool.delete();
		}
	}
}
