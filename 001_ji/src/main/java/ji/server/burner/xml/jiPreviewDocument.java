package ji.server.burner.xml;

/**
 * Source reference
 * <p>In a filenet only the id is needed
 */
public class jiPreviewDocument
  extends jiDocumentRef
{
	private static final long serialVersionUID = -4735298356740201815L;

	/**
	 * Equality comes from jiDocumentRef and depends only on the src attribute.
	 */
	public jiPreviewDocument()
	{
		super("previewdocument");
	}
}
