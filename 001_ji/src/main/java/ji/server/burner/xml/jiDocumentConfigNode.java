package ji.server.burner.xml;

import ji.parser.xml.tag.jiParameterList;

/**
 * Represents tags possible for different type of documents.
 * For example, the 'view' parameter may be valid for PDF
 * documents, but not for text documents.
 *
 */
public class jiDocumentConfigNode
	extends jiParameterList
{

	private static final long serialVersionUID = -327653184983031077L;

	/**
	 * Parsed as a parameter list under "documentConfig", so it can be turned into a ConfigStore.
	 */
	public jiDocumentConfigNode()
	{
		super("documentConfig");
	}

}
