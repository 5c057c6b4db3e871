package ji.document;

public class DocumentConstants {

	/** The name under which a burner's log name is stored. */
	public static final String BURN_LOG_KEY = "burnLog";

	/** The burn spec element whose parameter elements are the document's flags (see DocumentFlags.write). */
	public static String getRedactionElementName() {
		return "redactionData";
	}
}
