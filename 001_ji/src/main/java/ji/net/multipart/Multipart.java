package ji.net.multipart;

/**
 * The headers of an attachment part, with fields added as parts.
 */
public class Multipart extends MultipartHeaders {

	public void addPart(MultipartPart part) {
		addField(part);
	}
}
