package ji.net.multipart;

public class MultipartUtils {

	/** Adds a field; fields of the same name already there are kept. */
	public static void addHeader(MultipartHeaders headers, String name, String value) {
		headers.addField(new HeaderField(name, value));
	}
}
