/*
 * Models the schedulesecurity XML element, whose one accepted child is permissionlist; equals
 * checks only the type, so any two instances are equal whatever their content.
 */
package ji.server.burner.xml;

import ji.parser.xml.g;

public class jiScheduleSecurity extends g {
	/**
	 * This is the grouping node for the jiPermissionList node.
	 */
	private static final long serialVersionUID = -4364537133054092457L;
	private static final Object[][] childTypes = { {	"permissionlist",	new jiPermissionList().getClass()}};

	public jiScheduleSecurity() {
		super("schedulesecurity");
		
		a(jiScheduleSecurity.childTypes);
	}
	
	public boolean equals(Object obj) {
		return obj instanceof jiScheduleSecurity;
	}
}
