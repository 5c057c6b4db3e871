package lorvarix.filter.email;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ji.document.DocumentModel;
import ji.document.DocumentPart;
import ji.io.DataSource;
import ji.v1event.EventSink;

/**
 * A message read from its data source: headers, the body to show (HTML or RTF; plain text is
 * shown as HTML) and its attachments. Subclasses read one format in load(); the message is read
 * on first use and again after reset or a new source.
 */
public abstract class MessageSource {

	/** An attachment of the message. */
	public static class Part implements DocumentPart {
		public final String name, mimeType;
		final byte[] data;

		public Part(String name, String mimeType, byte[] data) {
			this.name = name;
			this.mimeType = mimeType;
			this.data = data;
		}

		public int getSize() {
			return data.length;
		}
	}

	protected DataSource source;
	protected EventSink eventSink;
	protected DocumentModel document;
	protected String logId;

	/** Filled by load: header names and values in display order, the body and its MIME type. */
	protected final List<String[]> headers = new ArrayList<String[]>();
	protected final List<Part> attachments = new ArrayList<Part>();
	protected String subject, body, bodyType;
	private boolean loaded;
	private File bodyFile;

	protected MessageSource(DataSource source, String logId) {
		this.source = source;
		this.logId = logId;
	}

	protected abstract void load() throws Exception;

	public void setSource(DataSource source, EventSink sink) {
		if (source != null && source != this.source) {
			this.source = source;
			reset();
		}
		eventSink = sink;
	}

	public void setDocument(DocumentModel document, String logId) {
		this.document = document;
		if (logId != null) {
			this.logId = logId;
		}
	}

	/** The message is read again from the source on next use. */
	public void reset() {
		loaded = false;
		deleteBody();
	}

	protected final void ensureLoaded() throws Exception {
		if (!loaded) {
			headers.clear();
			attachments.clear();
			subject = body = bodyType = null;
			load();
			loaded = true;
		}
	}

	private void ensureLoadedQuietly() {
		try {
			ensureLoaded();
		} catch (Exception e) {
			throw new IllegalStateException("Message not readable: " + e.getMessage(), e);
		}
	}

	/** The body (UTF-8) in a data source of its own; the caller closes it. */
	public DataSource getInput() throws Exception {
		ensureLoaded();
		if (body == null) {
			return null;
		}
		if (bodyFile == null) {
			bodyFile = File.createTempFile("msg", "text/html".equals(bodyType) ? ".html" : ".rtf");
			OutputStream out = new FileOutputStream(bodyFile);
			try {
				out.write(body.getBytes("UTF-8"));
			} finally {
				out.close();
			}
		}
		return new DataSource(bodyFile.getPath(), false, false, 0, logId);
	}

	public String getMimeType() {
		ensureLoadedQuietly();
		return bodyType;
	}

	/** The body format for the title: HTML or RTF. */
	public String getDisplayType() {
		String t = getMimeType();
		return t == null ? null : t.startsWith("text/html") ? "HTML" : "RTF";
	}

	public String getTitle() {
		ensureLoadedQuietly();
		return subject;
	}

	public List<String[]> getHeaders() {
		ensureLoadedQuietly();
		return headers;
	}

	/** The attachments' MIME types, comma-separated, each once. */
	public String getContentTypes() {
		ensureLoadedQuietly();
		Set<String> types = new LinkedHashSet<String>();
		for (Part p : attachments) {
			types.add(p.mimeType);
		}
		return String.join(",", types);
	}

	/** The attachments; with attachmentsOnly false the body comes first as a part of its own. */
	public DocumentPart[] getParts(boolean attachmentsOnly) throws Exception {
		ensureLoaded();
		List<Part> parts = new ArrayList<Part>();
		if (!attachmentsOnly && body != null) {
			parts.add(new Part("body", bodyType, body.getBytes("UTF-8")));
		}
		parts.addAll(attachments);
		return parts.toArray(new DocumentPart[parts.size()]);
	}

	public boolean hasAttachments() {
		ensureLoadedQuietly();
		return !attachments.isEmpty();
	}

	public boolean canExtract() {
		return true;
	}

	public void writePart(DocumentPart part, OutputStream out) throws IOException {
		out.write(((Part) part).data);
		out.flush();
	}

	public void close() {
		deleteBody();
		if (source != null) {
			try {
				source.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	private void deleteBody() {
		if (bodyFile != null) {
			bodyFile.delete();
			bodyFile = null;
		}
	}

	/** All bytes of a data source. */
	protected static byte[] readAll(DataSource ds) throws IOException {
		ds.seek(0);
		ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.max(ds.length(), 16));
		byte[] b = new byte[8192];
		for (int n; (n = ds.read(b, 0, b.length)) > 0;) {
			out.write(b, 0, n);
		}
		return out.toByteArray();
	}

	/** Plain text as an HTML body, escaped and wrapped by HtmlLineWrapStream. */
	protected String textToHtml(String text) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		HtmlLineWrapStream wrap = new HtmlLineWrapStream(out, "UTF-8", logId);
		wrap.write(text.replace("\r\n", "\n").getBytes("UTF-8"));
		wrap.close();
		return "<html><body><pre>" + out.toString("UTF-8") + "</pre></body></html>";
	}

	protected void addHeader(String name, String value) {
		if (value != null && value.length() > 0) {
			headers.add(new String[] { name, value });
		}
	}
}
