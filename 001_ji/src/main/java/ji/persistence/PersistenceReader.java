package ji.persistence;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ji.logging.jiLogger;
import ji.parser.xml.XmlHandler;
import ji.parser.xml.XmlNode;

/**
 * Reads parser events into a target node: the first element gives the target's attributes, the
 * elements inside it become child nodes of the types their parents register. A child tag read
 * replaces the children of that tag the node held before; other children stay.
 */
public class PersistenceReader implements XmlHandler {
	private final jiLogger logger;
	private XmlNode target;
	private final List stack = new ArrayList();
	private final Map seen = new IdentityHashMap();

	public PersistenceReader(jiLogger logger) {
		this.logger = logger;
	}

	public void setTarget(XmlNode target) {
		this.target = target;
	}

	public void startDocument() throws Exception {
		stack.clear();
		seen.clear();
	}

	public void endDocument() throws Exception {
	}

	public void startElement(String name, Hashtable attributes) throws Exception {
		XmlNode node;
		if (stack.isEmpty()) {
			node = target;
			if (logger != null && !name.equalsIgnoreCase(target.getTagName()))
				logger.log("Reading <" + name + "> into <" + target.getTagName() + ">");
		} else {
			XmlNode parent = (XmlNode) stack.get(stack.size() - 1);
			Set names = (Set) seen.get(parent);
			if (names == null)
				seen.put(parent, names = new HashSet());
			List old = parent.getChildren(name);
			if (names.add(name.toLowerCase()) && old != null)
				old.clear();
			node = parent.createChild(name);
			parent.addChild(node);
		}
		for (java.util.Iterator i = attributes.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			node.setAttribute((String) e.getKey(), (String) e.getValue());
		}
		stack.add(node);
	}

	public void endElement(String name) throws Exception {
		XmlNode node = (XmlNode) stack.remove(stack.size() - 1);
		String text = node.getText();
		if (text != null && !node.isValueNode()) {
			text = text.trim();
			node.setText(text.length() == 0 ? null : text);
		}
	}

	public void characters(String text) throws Exception {
		if (stack.isEmpty())
			return;
		XmlNode node = (XmlNode) stack.get(stack.size() - 1);
		node.setText(node.getText() == null ? text : node.getText() + text);
	}
}
