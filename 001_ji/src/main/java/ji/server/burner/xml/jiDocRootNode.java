package ji.server.burner.xml;

import ji.parser.xml.type.jiXMLDataNode;

/**
 * Contains tags for the root element. This is different only because of its
 * name. 
 * 
 * <xmp>
 * <documentroot>
 * <xmp>
 */
public class jiDocRootNode extends jiXMLDataNode
{
	private static final long serialVersionUID = 1379447632765454475L;
	
	/**
	 * Only the tag name, "documentroot", sets this apart from its base class.
	 */
	public jiDocRootNode()
	{
		super("documentroot");
	}

}
