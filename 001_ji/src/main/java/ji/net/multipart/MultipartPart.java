package ji.net.multipart;

/**
 * A header field added to a multipart message's part headers.
 */
public class MultipartPart extends HeaderField {

	public MultipartPart(String name, String value) {
		super(name, value);
	}
}
