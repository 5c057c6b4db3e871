/*
 * A node with a caller-chosen tag name whose identity is its src attribute. Two references are
 * equal when their src values are equal, and also when both lack src.
 */
package ji.server.burner.xml;

import ji.parser.xml.XmlNode;

/**
 * Formats:
 *
 * <p>
 * <b>short form</b><p>
 * <xmp>
 *  <namedtag src=""/>
 * </xmp>
 * <p>
 * Source reference
 */
public class jiDocumentRef
  extends XmlNode
{
  
	private static final long serialVersionUID = -8245865656501431600L;

	public jiDocumentRef (String tagName)
	{
		super(tagName);
	}

	public boolean equals(Object other)
	{
		boolean flag=false;
		if (other instanceof jiDocumentRef)
		{
			String s1 = getAttribute("src");
			String s2 = ((jiDocumentRef)other).getAttribute("src");
			if (s1 != null)
			{
				flag = s1.equals(s2);
			}
			else
			{
				flag = s2 == null;
			}

		}
		return flag;
	}
	
}
