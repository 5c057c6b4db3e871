package ji.parser.xml.tag;

import ji.parser.xml.type.jiXMLDataNode;

/** The &lt;userPassword&gt; text node, kept as given. */
public class jiPasswordNode extends jiXMLDataNode {
	private static final long serialVersionUID = 1L;

	public jiPasswordNode() {
		super("userPassword");
		setValueNode(true);
	}
}
