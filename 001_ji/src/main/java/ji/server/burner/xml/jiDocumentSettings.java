package ji.server.burner.xml;

import ji.parser.xml.tag.jiTitleNode;
import ji.parser.xml.type.jiXMLDataNode;

/**
 * Contains information about a filed document of which there may be
 * one redacted and the original. The details on each are the title
 * and a list where the document disposition
 * 
 * <p>
 * <b>format</b><p>
 * <xmp>
 * <&lt;[redacted or original]&gt;>
 *   <title>[TITLE TMPL]</title>
 *   <destinationlist>
 *     ...
 *   </destinationlist>
 * </&lt;[redacted or original]&gt;>
 * </xmp>
 */
public abstract class jiDocumentSettings
	extends jiXMLDataNode
{

	private static final long serialVersionUID = 7153987290511853944L;

	/**
	 * The redacted and original sections share these children, a title and a destination list.
	 */
	private static final Object[][] childTypes =
	{
		 {"title",new jiTitleNode().getClass()}
		,{"destinationlist",new jiDestinationList().getClass()}
	};

	/**
	 * Subclasses pass "redacted" or "original" as the tag name.
	 */
	public jiDocumentSettings(String tagName)
	{
		super(tagName);
		registerChildTypes(childTypes);
	}

}
