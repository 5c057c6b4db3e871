package ji.net.multipart;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A part read by the parser: its headers, the body it belongs to and, for a form field, its text.
 */
public class PartHeader extends BodyPart {

	private final MultipartData owner;
	String text;

	public PartHeader(MultipartData owner) {
		this.owner = owner;
	}

	public PartData getData() {
		return null;
	}

	/** The text of a form field, in UTF-8. */
	public InputStream getInputStream() throws IOException {
		return new ByteArrayInputStream(text == null ? new byte[0] : text.getBytes("UTF-8"));
	}

	public String getHeaderParameter(String name, String param) {
		return getParameter(name, param);
	}

	public MultipartData getOwner() {
		return owner;
	}

	/** The text of a form field part; null for a file part. */
	public String getText() {
		return text;
	}

	/** The form field name, or the Content-ID without angle brackets (multipart/related). */
	String getName() {
		String name = getParameter("Content-Disposition", "name");
		if (name == null && (name = getHeader("Content-ID")) != null) {
			name = name.trim().replaceAll("^<|>$", "");
		}
		return name;
	}
}
