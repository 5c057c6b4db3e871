package app.belbetia;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** An element of a small XML file; namespaces (the first argument) are not used. */
public class XmlNode {

	private final Element element;

	private XmlNode(Element element) {
		this.element = element;
	}

	/** The document element. */
	public static XmlNode parse(InputStream in) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setExpandEntityReferences(false);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		try {
			return new XmlNode(f.newDocumentBuilder().parse(in).getDocumentElement());
		} finally {
			in.close();
		}
	}

	/** The child elements of that name, in order. */
	public XmlNode[] getChildren(String namespace, String name) {
		List<XmlNode> list = new ArrayList<XmlNode>();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && name.equals(n.getNodeName())) {
				list.add(new XmlNode((Element) n));
			}
		}
		return list.toArray(new XmlNode[list.size()]);
	}

	/** The first child element of that name, null if none. */
	public XmlNode getChild(String namespace, String name) {
		XmlNode[] c = getChildren(namespace, name);
		return c.length > 0 ? c[0] : null;
	}

	/** The text of the first child element of that name, trimmed if asked; "" if there is none. */
	public String getText(String namespace, String name, boolean trim) {
		XmlNode c = getChild(namespace, name);
		String t = c == null ? "" : c.element.getTextContent();
		return trim ? t.trim() : t;
	}
}
