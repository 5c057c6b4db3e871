/*
 * Represents the documentset node, whose filter children are built as jiDocFilterConfig.
 * RedactionPolicyWrapper turns the list returned by getFilters into its filter chain. Equality
 * compares only the target attribute, and two missing targets count as equal.
 */
package ji.server.burner.xml;

import java.util.List;

import ji.parser.xml.XmlNode;

/**
 * Contains XML tags that specify document criteria for processing. 
 * Current tags are filter criteria.
 *
 */
public class jiDocumentSet extends XmlNode {

	private static final long serialVersionUID = 5883986288694705304L;

	private static final Object[][] childTypes =
	{
		{"filter",new jiDocFilterConfig().getClass()}
	};

	public jiDocumentSet()
	{
		super("documentset");
		registerChildTypes(childTypes);
	}


	public List getFilters()
	{
		return getChildren("filter");
	}


	public boolean equals(Object other)
	{
		boolean flag=false;
		if (other instanceof jiDocumentSet)
		{
			String s1 = getAttribute("target");
			String s2 = ((jiDocumentSet)other).getAttribute("target");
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
