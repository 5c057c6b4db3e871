/*
 * Container node whose destination children are built as jiDestination. Any two destination lists
 * compare equal, because equals checks only the type and not the contents.
 */
package ji.server.burner.xml;

import ji.parser.xml.XmlNode;

/**
 * Contains XML tags that specify the list of destinations.
 *
 */
public class jiDestinationList extends XmlNode
{

	private static final long serialVersionUID = 1735122427668804811L;

	private static final Object[][] childTypes = 
	{
		{"destination",new jiDestination().getClass()}
	};

	public jiDestinationList()
	{
		super("destinationlist");
		registerChildTypes(childTypes);
	}


	public boolean equals(Object other)
	{
		boolean flag=false;
		if (other instanceof jiDestinationList)
		{
			flag=true;
		}
		return flag;
	}
}
