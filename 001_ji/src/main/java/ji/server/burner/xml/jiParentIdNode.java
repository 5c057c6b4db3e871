package ji.server.burner.xml;

import ji.parser.xml.type.jiXMLDataNode;

/**
 * Contains information regarding the document identifier. It is a
 * text node.
 * 
 * <p>
 * <b>format</b><p>
 * <xmp>
 * <parentId>
 *   TEXT
 * </parentId>
 * </xmp>
 * 
 * The parent id of the specific document being filed.
 *
 */
public class jiParentIdNode
  extends jiXMLDataNode
{

	private static final long serialVersionUID = 1230307703803204484L;

	/**
	 * Unlike jiDocumentIdNode, this node is not marked as a value node.
	 */
	public jiParentIdNode()
	{
		super("parentid");
	}

}
