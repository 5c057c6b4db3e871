/*
 * Represents a fileformat node with default, name and mimetype children. Equality depends only on
 * the mimetype text compared through valuesEqual. Two formats with different names but the same
 * mime type are therefore equal, and so are two with no mime type if valuesEqual treats nulls as
 * equal.
 */
package ji.server.burner.xml;

import ji.parser.xml.tag.jiDefaultNode;
import ji.parser.xml.tag.jiMimeTypeNode;
import ji.parser.xml.tag.jiNameNode;
import ji.parser.xml.type.jiXMLDataNode;

/**
 * Format:
 * <xmp>
 *   <fileformat>
 *     ...tags...
 *   </fileformat>
 * </xmp>
 * 
 * The tags are all the same and are namespaced to this tag.
 */
public class jiFileFormat extends jiXMLDataNode
{
	private static final long serialVersionUID = 5525166669783381248L;

	private static final Object[][] childTypes =
	{
		{"default",new jiDefaultNode().getClass()}
		,{"name",new jiNameNode().getClass()}
		,{"mimetype",new jiMimeTypeNode().getClass()}
	};

	public jiFileFormat()
	{
		super("fileformat");
		registerChildTypes(childTypes);
	}

	public boolean equals(Object other)
	{
		boolean flag=false;
		if (other instanceof jiFileFormat)
		{
			String s1 = getChildText("mimetype");
			String s2 = ((jiFileFormat)other).getChildText("mimetype");
			flag = valuesEqual(s1,s2);
		}
		return flag;
	}
}
