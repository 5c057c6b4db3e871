/*
 * Represents a destination element with name, id, policy and permissionlist children. The display
 * name falls back to a trimmed form of the id when the name is empty. Two destinations compare
 * equal when their id texts match through valuesEqual.
 */
package ji.server.burner.xml;

import ji.parser.xml.tag.jiIdNode;
import ji.parser.xml.tag.jiNameNode;
import ji.parser.xml.type.jiXMLDataNode;
import view.util.StringUtil;

public class jiDestination extends jiXMLDataNode {
	private static final long serialVersionUID = 1162157022208164976L;
	private static final Object[][] childTypes = {{"name", new jiNameNode().getClass()}, {"id", new jiIdNode().getClass()},
			{"policy", new jiSecurityPolicy().getClass()}, {"permissionlist", new jiPermissionList().getClass()}};

	public jiDestination() {
		super("destination");
		registerChildTypes(childTypes);
		setValueNode(true);
	}

	public String getDestinationId() {
		return getChildText("id");
	}

	@Override
	public String getDisplayName() {
		String name = getChildText("name");
		if (StringUtil.isEmptyString(name)) {
			// Worked example: with no name and id lib/a/b, getIdSuffix gives a/b, and taking the
			// text after the last slash gives b. A suffix that ends with a separator, such as a/,
			// is kept whole.
			name = getIdSuffix();
			if (name != null) {
				int start = name.lastIndexOf('\\');
				if (start == -1)
					start = name.lastIndexOf('/');
				start++;
				if (start < name.length())
					name = name.substring(start);
			}
		}
		return name;
	}

	public String getIdSuffix() {
		String id = getChildText("id");
		if (id != null) {
			// Cuts at the first backslash, or at the first slash if there is no backslash. An id
			// with neither separator gets start 0 and is returned unchanged.
			int start = id.indexOf('\\');
			if (start == -1)
				start = id.indexOf('/');
			start++;
			id = id.substring(start);
		}
		return id;
	}

	public boolean equals(Object other) {
		boolean flag = false;
		if (other instanceof jiDestination) {
			jiDestination otherDest = (jiDestination) other;
			flag = valuesEqual(getDestinationId(), otherDest.getDestinationId());
		}
		return flag;
	}
}
