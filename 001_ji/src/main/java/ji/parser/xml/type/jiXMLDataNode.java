package ji.parser.xml.type;

import ji.parser.xml.g;

/** Base of the data nodes: an element holding text and child nodes. */
public class jiXMLDataNode extends g {
	private static final long serialVersionUID = 1L;

	public jiXMLDataNode(String tagName) {
		super(tagName);
	}
}
