package ji.server.burner.xml;

public class jiTemplateAnnotations extends jiDocumentRef {
	/**
	 * This is the node that holds the reference to the
	 * annotations file of a template.  It is used in
	 * building the jiTemplate node.
	 */
	private static final long serialVersionUID = -5964230870156487007L;

	/**
	 * The "annotations" tag name must match the jiTemplate child entry for this class.
	 */
	public jiTemplateAnnotations()
	{
		super("annotations");
	}
}
