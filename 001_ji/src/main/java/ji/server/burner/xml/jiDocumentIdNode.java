package ji.server.burner.xml;

import ji.parser.xml.type.jiXMLDataNode;

/**
 * Contains information regarding the document identifier. It is a
 * text node containing a value tag naming the identifier.
 * 
 * <p>
 * <b>format</b><p>
 * <xmp>
 * <documentId>
 *   TEXT (the identifier value)
 * </documentId>
 * </xmp>
 *
 */
public class jiDocumentIdNode
  extends jiXMLDataNode
{

	private static final long serialVersionUID = -6251818205937837609L;

	/**
	 * The identifier is the tag's own text; forDocumentId fills it through setChildText.
	 */
	public jiDocumentIdNode() {
		super("documentId");
		setValueNode(true);
	}

}
