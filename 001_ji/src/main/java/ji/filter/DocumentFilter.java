package ji.filter;

/** A filter of container documents (e.g. messages) whose parts can be listed and extracted. */
public interface DocumentFilter {

	boolean hasAttachments();

	String getTitle();

	boolean canExtract();

	boolean isContainer();

	/** The content types of the parts. */
	String getContentTypes();

	ji.document.DocumentPart[] getAttachments() throws Exception;

	void extractPart(ji.document.DocumentPart part, java.io.OutputStream out) throws Exception;
}
