package ji.net.multipart;

/**
 * A part header field with a plain text value.
 */
public class StringPart extends MultipartPart {

	public StringPart(String name, String value) {
		super(name, value);
	}
}
