/*
 * A data node tagged description, adding nothing but its fixed tag name.
 */
package ji.parser.xml.tag;

import ji.parser.xml.type.jiXMLDataNode;

/** The &lt;description&gt; text node. */
public class jiDescriptionNode extends jiXMLDataNode {
	private static final long serialVersionUID = 1L;

	public jiDescriptionNode() {
		super("description");
	}
}
