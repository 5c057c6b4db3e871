package ji.conversation.definition;

/** Names of document properties filled from conversations. */
public interface PropertyKeys {

    /** The password the user entered to open the document. */
    String PASSWORD = "pdfOpenPassword";
}
