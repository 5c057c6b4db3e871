/*
 * Data node bound to the tag name "title", adding nothing else.
 */
package ji.parser.xml.tag;

import ji.parser.xml.type.jiXMLDataNode;

/** The &lt;title&gt; text node. */
public class jiTitleNode extends jiXMLDataNode {
	private static final long serialVersionUID = 1L;

	public jiTitleNode() {
		super("title");
	}
}
