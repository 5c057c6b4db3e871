package ji.server.burner.xml;

import ji.parser.xml.tag.jiParameterList;

/**
 * A list of value tags of pages.
 * <p>
 * Contains optional begin and end Page numbers.
 * <p>
 * There are no attributes in this tag. 
 * <p>
 * <xmp>
 * <pages>
 * <page>{page number}</page>
 * <page index="2">{page number}</page>
 * <page start="" end="">{page number}</page>
 * </pages>
 * </xmp>
 *
*/
public class jiPagesNode
	extends jiParameterList
{
	/**
	 * Registers "page" so each page tag parses into a jiPageNode.
	 */
	private static final Object[][] childTypes = 
	{
		{"page",new jiPageNode().getClass()}
	};

	public jiPagesNode()
	{
		super("pages");
		registerChildTypes(childTypes);
	}
}
