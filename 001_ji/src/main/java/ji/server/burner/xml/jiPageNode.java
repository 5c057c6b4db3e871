package ji.server.burner.xml;

import ji.parser.xml.XmlNode;

/**
 * A list of value tags of pages.
 *
 * <xmp>
 * <pages>
 * <page>{page number}</page>
 * <page index="2">{page number}</page>
 * <page start="" end="">{page number}</page>
 * </pages>
 * </xmp>
 */
public class jiPageNode
  extends XmlNode
{

	private static final long serialVersionUID = -6180041825640741905L;

	/**
	 * A single page entry whose page number is the tag's value.
	 */
	public jiPageNode()
	{
		super("page");
		setValueNode(true);
	}

}
