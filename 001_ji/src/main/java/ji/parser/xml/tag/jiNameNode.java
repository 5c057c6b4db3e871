/*
 * A data node tagged name, adding nothing beyond its fixed tag name.
 */
package ji.parser.xml.tag;

import ji.parser.xml.type.jiXMLDataNode;

/** The &lt;name&gt; text node. */
public class jiNameNode extends jiXMLDataNode {
	private static final long serialVersionUID = 1L;

	public jiNameNode() {
		super("name");
	}
}
