/*
 * Data node bound to the tag name "userid", with no further behaviour.
 */
package ji.parser.xml.tag;

import ji.parser.xml.type.jiXMLDataNode;

/** The &lt;userid&gt; text node. */
public class jiUserIdNode extends jiXMLDataNode {
	private static final long serialVersionUID = 1L;

	public jiUserIdNode() {
		super("userid");
	}
}
