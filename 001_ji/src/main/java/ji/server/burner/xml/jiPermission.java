/*
 * Represents a permission node with type, id and name children. The display name comes from the
 * name child, while equality compares only the id texts through valuesEqual.
 */
package ji.server.burner.xml;

import ji.parser.xml.tag.jiIdNode;
import ji.parser.xml.tag.jiNameNode;
import ji.parser.xml.tag.jiTypeNode;
import ji.parser.xml.type.jiXMLDataNode;

public class jiPermission extends jiXMLDataNode
{
	private static final long serialVersionUID = -4720539743138050480L;

	private static final Object[][] childTypes=
	{
		{"type",new jiTypeNode().getClass()}
		,{"id",new jiIdNode().getClass()}
		,{"name",new jiNameNode().getClass()}
	};

	public jiPermission()
	{
		super("permission");
		registerChildTypes(childTypes);
		setValueNode(true);
	}


	/**
	 * Returns the permission name.
	 */
	@Override
	public String getDisplayName()
	{
		return getChildText("name");
	}


	/**
	 * Compares two objects to determine if they are the same.
	 */
	public boolean equals(Object other)
	{
		boolean flag=false;
		if (other instanceof jiPermission)
		{
			String s1 = getChildText("id");
			String s2 = ((jiPermission)other).getChildText("id");
			flag = valuesEqual(s1,s2);
		}
		return flag;
	}
}
