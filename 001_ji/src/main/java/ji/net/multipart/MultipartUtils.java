package ji.net.multipart;

public class MultipartUtils {

	/** Sets a field, in place of any field of the same name (a part names each header once). */
	public static void addHeader(MultipartHeaders headers, String name, String value) {
		headers.setHeader(name, value);
	}
}
