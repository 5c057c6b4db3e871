package ji.parser.xml;

/** Thrown when a document is not well-formed XML. */
public class XmlFormatException extends Exception {
	private static final long serialVersionUID = 1L;

	public XmlFormatException(String message, Throwable cause) {
		super(message, cause);
	}
}
