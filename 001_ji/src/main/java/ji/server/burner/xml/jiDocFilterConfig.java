package ji.server.burner.xml;

import ji.parser.xml.tag.jiNameNode;
import ji.parser.xml.tag.jiParameterList;
import ji.parser.xml.type.jiXMLDataNode;

/**
 * Tags used in document configuration filters.
 *
 * <xmp>
 * <filter>
 * <name>{class name}</name>
 * <parameterlist>
 *  <parameter>{tag}</parameter>
 * </parameterlist>
 * </filter>
 * </xmp>
 *
 */
public class jiDocFilterConfig extends jiXMLDataNode
{

	private static final long serialVersionUID = 5627550846066735418L;

	private static final Object[][] childTypes=
	{
		{"name",new jiNameNode().getClass()}
		,{"parameterList",new jiParameterList().getClass()}
	};

	public jiDocFilterConfig()
	{
		super("filter");
		registerChildTypes(childTypes);
		setValueNode(true);
	}


	/**
	 * Returns the filter name (or class name).
	 */
	@Override
	public String getDisplayName()
	{
		// createFilter in RedactionPolicyWrapper loads this text as a class name.
		return getChildText("name");
	}


	/**
	 * Compares two objects to determine if they are the same.
	 */
	public boolean equals(Object other)
	{
		boolean flag=false;
		if (other instanceof jiDocFilterConfig)
		{
			// Equality uses the name attribute and the name child that getDisplayName reads.
			flag = valuesEqual(getAttribute("name"),((jiDocFilterConfig)other).getAttribute("name"))
				&& valuesEqual(getDisplayName(),((jiDocFilterConfig)other).getDisplayName());
		}
		return flag;
	}
}
