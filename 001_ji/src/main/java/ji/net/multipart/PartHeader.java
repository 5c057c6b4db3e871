package ji.net.multipart;

/**
 * A part read by the parser: its headers, the body it belongs to and, for a form field, its text.
 */
public class PartHeader extends PartHeaders {

	private final MultipartData owner;
	String text;

	public PartHeader(MultipartData owner) {
		this.owner = owner;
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
