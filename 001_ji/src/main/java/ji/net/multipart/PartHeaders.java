package ji.net.multipart;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import ji.http.HttpHeaders;

/**
 * The header fields of one MIME part, in order. Names ignore case.
 */
public class PartHeaders {

	protected final List<HeaderField> fields = new ArrayList<HeaderField>();

	public void addField(HeaderField field) {
		fields.add(field);
	}

	/** Replaces any field of the same name. */
	public void setHeader(String name, String value) {
		for (int i = fields.size() - 1; i >= 0; i--) {
			if (fields.get(i).getName().equalsIgnoreCase(name)) {
				fields.remove(i);
			}
		}
		fields.add(new HeaderField(name, value));
	}

	/** The value (with parameters) of the first field of that name, or null. */
	public String getHeader(String name) {
		for (HeaderField f : fields) {
			if (f.getName().equalsIgnoreCase(name)) {
				return f.getValue();
			}
		}
		return null;
	}

	/** A parameter of a field, e.g. ("Content-Type", "boundary"), or null. */
	public String getParameter(String name, String param) {
		return HttpHeaders.getParameter(getHeader(name), param);
	}

	/** True when a Content-Encoding other than identity is set, so the content is not plain. */
	public boolean isEncoded() {
		String enc = getHeader("Content-Encoding");
		return enc != null && enc.trim().length() > 0 && !"identity".equalsIgnoreCase(enc.trim());
	}

	/** Writes each field as a line ending in CRLF; the blank line after them is the caller's. */
	public void write(OutputStream out) throws IOException {
		for (HeaderField f : fields) {
			out.write((f.toString() + "\r\n").getBytes("UTF-8"));
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (HeaderField f : fields) {
			sb.append(f).append("\r\n");
		}
		return sb.toString();
	}
}
