package ji.parser.xml;

import java.util.List;

/**
 * Base of the node classes that call the node members by their short names; each short name is
 * the XmlNode member named beside it.
 */
public class g extends XmlNode {
	private static final long serialVersionUID = 1L;

	public g(String tagName) {
		super(tagName);
	}

	/** registerChildTypes */
	protected void a(Object[][] types) {
		registerChildTypes(types);
	}

	/** setChildValue */
	public void a(String name, String value) throws Exception {
		setChildValue(name, value);
	}

	/** valuesEqual */
	public boolean a(Object a, Object b) {
		return valuesEqual(a, b);
	}

	/** addChild */
	public void a(XmlNode child) {
		addChild(child);
	}

	/** getAttribute */
	public String a(String name) {
		return getAttribute(name);
	}

	/** getChildText */
	public String k(String name) {
		return getChildText(name);
	}

	/** getChild */
	public XmlNode u(String name) {
		return getChild(name);
	}

	/** getChildren */
	public List v(String name) {
		return getChildren(name);
	}

	/** getChildCount */
	public int x(String name) {
		return getChildCount(name);
	}

	/** setText */
	public void j(String text) {
		setText(text);
	}
}
