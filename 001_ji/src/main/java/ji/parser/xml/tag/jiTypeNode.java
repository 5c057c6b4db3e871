/*
 * Data node bound to the tag name "type", adding nothing else.
 */
package ji.parser.xml.tag;

import ji.parser.xml.type.jiXMLDataNode;

/** The &lt;type&gt; text node. */
public class jiTypeNode extends jiXMLDataNode {
	private static final long serialVersionUID = 1L;

	public jiTypeNode() {
		super("type");
	}
}
