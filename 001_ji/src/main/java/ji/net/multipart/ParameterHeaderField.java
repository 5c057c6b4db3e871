package ji.net.multipart;

/**
 * A header field that carries parameters, such as Content-Disposition.
 */
public class ParameterHeaderField extends HeaderField {

	public ParameterHeaderField(String name, String value) {
		super(name, value);
	}
}
