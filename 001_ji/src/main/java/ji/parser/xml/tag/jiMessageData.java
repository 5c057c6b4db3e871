/*
 * Groups message children under a fixed messagedata tag.
 */
package ji.parser.xml.tag;

import ji.parser.xml.type.jiXMLDataNode;

/** A list of {@link jiMessageNode}s shown together. */
public class jiMessageData extends jiXMLDataNode {
	private static final long serialVersionUID = 1L;

	public jiMessageData() {
		super("messagedata");
		// Registered so createChild("message") builds a jiMessageNode rather than a plain node.
		registerChildTypes(new Object[][] {{"message", jiMessageNode.class}});
	}

	public void addMessage(jiMessageNode message) {
		addChild(message);
	}
}
