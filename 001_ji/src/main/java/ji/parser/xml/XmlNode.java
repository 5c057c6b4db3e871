package ji.parser.xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An element of a node tree: tag, attributes, own text and children grouped by tag name (in the
 * order each name first appears). A subclass registers the node class to build for each child tag
 * it knows; other children become plain XmlNodes. Tag names are compared ignoring case. The lists
 * from getChildren are the live child lists.
 */
public class XmlNode implements Serializable {
	private static final long serialVersionUID = 1L;

	private String tagName;
	private String text;
	private boolean valueNode;
	private final Map attributes = new LinkedHashMap();
	private final Map children = new LinkedHashMap();
	private final Map childTypes = new HashMap();

	public XmlNode(String tagName) {
		this.tagName = tagName;
	}

	/** Each row is {tag name, Class of the node built for that tag}. */
	public void registerChildTypes(Object[][] types) {
		for (int i = 0; i < types.length; i++)
			childTypes.put(((String) types[i][0]).toLowerCase(), types[i][1]);
	}

	/** A value node keeps its text exactly as read; the text of other nodes is trimmed. */
	public void setValueNode(boolean valueNode) {
		this.valueNode = valueNode;
	}

	public boolean isValueNode() {
		return valueNode;
	}

	public String getTagName() {
		return tagName;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/** The name attribute, else the name child's text, else the tag. */
	public String getDisplayName() {
		String name = getAttribute("name");
		if (name == null)
			name = getChildText("name");
		return name != null ? name : tagName;
	}

	public String getAttribute(String name) {
		return (String) attributes.get(name);
	}

	/** A null value removes the attribute. */
	public void setAttribute(String name, String value) {
		if (value == null)
			attributes.remove(name);
		else
			attributes.put(name, value);
	}

	/** Builds the node registered for the tag (a plain XmlNode if none) without adding it. */
	public XmlNode createChild(String name) throws Exception {
		Class type = (Class) childTypes.get(name.toLowerCase());
		XmlNode child = type == null ? new XmlNode(name) : (XmlNode) type.newInstance();
		child.tagName = name;
		return child;
	}

	public void addChild(XmlNode child) {
		String key = child.tagName.toLowerCase();
		List list = (List) children.get(key);
		if (list == null)
			children.put(key, list = new ArrayList());
		list.add(child);
	}

	/** Live list of the children with this tag, or null if there never were any. */
	public List getChildren(String name) {
		return (List) children.get(name.toLowerCase());
	}

	public List getChildren() {
		List all = new ArrayList();
		for (Iterator i = children.values().iterator(); i.hasNext();)
			all.addAll((List) i.next());
		return all;
	}

	public int getChildCount(String name) {
		List list = getChildren(name);
		return list == null ? 0 : list.size();
	}

	public XmlNode getChild(String name) {
		List list = getChildren(name);
		return list == null || list.isEmpty() ? null : (XmlNode) list.get(0);
	}

	/** The first child with this tag; with create, one is built and added when there is none. */
	public XmlNode findChild(String name, boolean create) throws Exception {
		XmlNode child = getChild(name);
		if (child == null && create)
			addChild(child = createChild(name));
		return child;
	}

	public XmlNode getNode(String name, boolean create) throws Exception {
		return findChild(name, create);
	}

	public XmlNode loadChild(String name, boolean create) throws Exception {
		return findChild(name, create);
	}

	public String getChildText(String name) {
		XmlNode child = getChild(name);
		return child == null ? null : child.getText();
	}

	public String getChildValue(String name) {
		return getChildText(name);
	}

	public boolean getChildBoolean(String name) {
		return "true".equalsIgnoreCase(getChildText(name));
	}

	/** Sets the text of the first child with this tag, adding it if needed; null removes them all. */
	public void setChildValue(String name, String value) throws Exception {
		if (value == null) {
			List list = getChildren(name);
			if (list != null)
				list.clear();
		} else
			findChild(name, true).setText(value);
	}

	public void setChildText(String name, String value) throws Exception {
		setChildValue(name, value);
	}

	/** The attribute of that name, else the text of the child of that name. */
	public String getValue(String name) {
		String value = getAttribute(name);
		return value != null ? value : getChildText(name);
	}

	/** Sets the child of that name if there is one, otherwise the attribute. */
	public void setValue(String name, String value) throws Exception {
		if (getChild(name) != null)
			setChildValue(name, value);
		else
			setAttribute(name, value);
	}

	public boolean hasValue(String name, String value) {
		return valuesEqual(getValue(name), value);
	}

	public boolean valuesEqual(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	public boolean childEquals(String name, XmlNode other) {
		return valuesEqual(getChildText(name), other.getChildText(name));
	}

	public List findAll(XmlPath path) {
		List found = new ArrayList();
		collect(path, path.firstStep(this), found, false);
		return found;
	}

	public XmlNode findFirst(XmlPath path) {
		List found = new ArrayList();
		collect(path, path.firstStep(this), found, true);
		return found.isEmpty() ? null : (XmlNode) found.get(0);
	}

	private void collect(XmlPath path, int step, List found, boolean firstOnly) {
		if (step == path.names.length) {
			found.add(this);
			return;
		}
		for (Iterator i = getChildren().iterator(); i.hasNext() && !(firstOnly && !found.isEmpty());) {
			XmlNode child = (XmlNode) i.next();
			if (path.matches(step, child))
				child.collect(path, step + 1, found, firstOnly);
		}
	}

	/** The node at the path, built with its missing steps (and their attribute predicates). */
	private XmlNode resolve(XmlPath path) throws Exception {
		XmlNode node = this;
		for (int step = path.firstStep(this); step < path.names.length; step++) {
			XmlNode next = null;
			for (Iterator i = node.getChildren().iterator(); next == null && i.hasNext();) {
				XmlNode child = (XmlNode) i.next();
				if (path.matches(step, child))
					next = child;
			}
			if (next == null) {
				next = node.createChild(path.names[step]);
				if (path.keys[step] != null && path.values[step] != null)
					next.setAttribute(path.keys[step], path.values[step]);
				node.addChild(next);
			}
			node = next;
		}
		return node;
	}

	/** The selected attribute ("a/b[@k]") or else the text of the first node at the path. */
	public String getValue(XmlPath path) {
		XmlNode node = findFirst(path);
		if (node == null)
			return null;
		return path.selectedAttribute != null ? node.getAttribute(path.selectedAttribute) : node.getText();
	}

	public String getText(XmlPath path) {
		return getValue(path);
	}

	public String getPathAttribute(XmlPath path) {
		return getValue(path);
	}

	public void setText(XmlPath path, String value) throws Exception {
		resolve(path).setText(value);
	}

	public void setAttribute(XmlPath path, String name, String value) throws Exception {
		resolve(path).setAttribute(name, value);
	}

	/** Removes the children that match the path (relative to this node). */
	public void removeMatching(XmlPath path) {
		List gone = findAll(path);
		removeNodes(gone);
	}

	private void removeNodes(List gone) {
		for (Iterator i = children.values().iterator(); i.hasNext();) {
			List list = (List) i.next();
			for (Iterator j = list.iterator(); j.hasNext();) {
				XmlNode child = (XmlNode) j.next();
				if (containsSame(gone, child))
					j.remove();
				else
					child.removeNodes(gone);
			}
		}
	}

	private static boolean containsSame(List list, Object o) {
		for (Iterator i = list.iterator(); i.hasNext();)
			if (i.next() == o)
				return true;
		return false;
	}

	/** Writes the tree as a UTF-8 document and closes the stream. */
	public void write(OutputStream out) throws IOException {
		Writer w = new OutputStreamWriter(out, "UTF-8");
		w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		write(w, "");
		w.close();
	}

	/** Writes the element; a null indent writes it inline, with no added white space. */
	void write(Writer w, String indent) throws IOException {
		String nl = indent == null ? "" : "\n";
		w.write((indent == null ? "" : indent) + "<" + tagName);
		for (Iterator i = attributes.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			w.write(" " + e.getKey() + "=\"" + escape((String) e.getValue(), true) + "\"");
		}
		List all = getChildren();
		if (all.isEmpty() && text == null) {
			w.write("/>" + nl);
			return;
		}
		// Children are written inline when there is text, so that the text reads back unchanged.
		String inner = text != null || indent == null ? null : indent + "\t";
		w.write(">" + (text != null ? escape(text, false) : inner != null ? "\n" : ""));
		for (Iterator i = all.iterator(); i.hasNext();)
			((XmlNode) i.next()).write(w, inner);
		w.write((inner != null ? indent : "") + "</" + tagName + ">" + nl);
	}

	static String escape(String s, boolean attribute) {
		StringBuilder b = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '<') b.append("&lt;");
			else if (c == '&') b.append("&amp;");
			else if (c == '>') b.append("&gt;");
			else if (c == '"' && attribute) b.append("&quot;");
			else if (c == '\r' || (attribute && (c == '\n' || c == '\t'))) b.append("&#" + (int) c + ";");
			else b.append(c);
		}
		return b.toString();
	}

	/** The element as XML text. */
	public String toString() {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Writer w = new OutputStreamWriter(out, "UTF-8");
			write(w, "");
			w.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
