/*
 * A data node tagged id, adding nothing but its fixed tag name.
 */
package ji.parser.xml.tag;

import ji.parser.xml.type.jiXMLDataNode;

/** The &lt;id&gt; text node. */
public class jiIdNode extends jiXMLDataNode {
	private static final long serialVersionUID = 1L;

	public jiIdNode() {
		super("id");
	}
}
