/*
 * A data node tagged mimetype, adding nothing but its fixed tag name.
 */
package ji.parser.xml.tag;

import ji.parser.xml.type.jiXMLDataNode;

/** The &lt;mimetype&gt; text node. */
public class jiMimeTypeNode extends jiXMLDataNode {
	private static final long serialVersionUID = 1L;

	public jiMimeTypeNode() {
		super("mimetype");
	}
}
