package ji.net.multipart;

/**
 * Part headers built up field by field for a part being sent.
 */
public class MultipartHeaders extends PartHeaders {

	public static void setHeader(Multipart multipart, String name, String value) {
		multipart.setHeader(name, value);
	}
}
