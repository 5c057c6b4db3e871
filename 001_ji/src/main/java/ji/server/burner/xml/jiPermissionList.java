package ji.server.burner.xml;

import ji.parser.xml.XmlNode;

/**
 * Contains XML tags that specify the list of permissions. Same format as
 * the parameters with the exception of the extra attributes: type,id,name
 * 
 * <xmp>
 * <permissionlist>
 *  <permission>
 *    <id></id>
 *    <name></name>
 *    <type></type>
 *  </permission>
 * </permissionlist>
 * </xmp>
 *
 */
public class jiPermissionList extends XmlNode {
	private static final long serialVersionUID = 2670806929033017995L;

	/**
	 * Maps each "permission" child tag to a jiPermission node.
	 */
	private static final Object[][] childTypes = {{"permission", new jiPermission().getClass()}};

	public jiPermissionList() {
		super("permissionlist");
		registerChildTypes(childTypes);
	}

	/**
	 * Any two permission lists are equal, whatever permissions they hold.
	 */
	public boolean equals(Object other) {
		boolean flag = false;
		if (other instanceof jiPermissionList) {
			flag = true;
		}
		return flag;
	}
}
