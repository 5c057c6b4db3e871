/*
 * A data node tagged default, adding nothing beyond its fixed tag name.
 */
package ji.parser.xml.tag;

import ji.parser.xml.type.jiXMLDataNode;

/** The &lt;default&gt; text node. */
public class jiDefaultNode extends jiXMLDataNode {
	private static final long serialVersionUID = 1L;

	public jiDefaultNode() {
		super("default");
	}
}
