/*
 * Represents the filing node, which registers the redacted and original child types.
 * RedactionPolicyWrapper reads titles and destinations through paths under this node. Any two
 * filing nodes compare equal, whatever their children.
 */
package ji.server.burner.xml;

import ji.parser.xml.XmlNode;

/**
 * Format:
 *
 * <xmp>
 *   <filing>
 *     &lt;redacted>
 *       <title></title>
 *     </redacted>
 *     &lt;original>
 *       <title></title>
 *     </original>
 *   </filing>
 * </xmp>
 */
public class jiFiling extends XmlNode
{

	private static final long serialVersionUID = -665750410047511318L;

	private static final Object[][] childTypes = 
	{
		{"redacted"	,new jiRedactedSettings().getClass()}
		,{"original",new jiOriginalSettings().getClass()}
	};

	public jiFiling()
	{
		super("filing");
		registerChildTypes(childTypes);
	}


	public boolean equals(Object other)
	{
		boolean flag=false;
		if(other instanceof jiFiling)
		{
			flag=true;
		}
		return flag;
	}
}
