package ji.parser.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A path of child tag names from a node, "a/b/c". A step may carry a predicate: "[@k=v]" matches
 * the attribute k, "[k=v]" the attribute k or else the text of the child k; quotes around v are
 * dropped and the closing bracket may be left off at the end. A last step "c[@k]" with no value
 * selects the attribute k of the nodes found. A leading "/" anchors the path at the node it is
 * applied to, whose own tag may then be named as the first step. Tag names match ignoring case.
 */
public class XmlPath implements Serializable {
	private static final long serialVersionUID = 1L;

	final boolean anchored;
	final String[] names, keys, values;
	final boolean[] attributeOnly;
	final String selectedAttribute;

	public XmlPath(String path) {
		anchored = path.startsWith("/");
		List steps = new ArrayList();
		String attr = null;
		int depth = 0, start = anchored ? 1 : 0;
		for (int i = start; i <= path.length(); i++) {
			char c = i < path.length() ? path.charAt(i) : '/';
			if (c == '[') depth++;
			else if (c == ']') depth--;
			else if (c == '/' && (depth <= 0 || i == path.length())) {
				if (i > start) steps.add(path.substring(start, i));
				start = i + 1;
				depth = 0;
			}
		}
		int n = steps.size();
		names = new String[n];
		keys = new String[n];
		values = new String[n];
		attributeOnly = new boolean[n];
		for (int i = 0; i < n; i++) {
			String step = (String) steps.get(i);
			int b = step.indexOf('[');
			names[i] = (b < 0 ? step : step.substring(0, b)).trim();
			if (b < 0) continue;
			String pred = step.substring(b + 1);
			if (pred.endsWith("]")) pred = pred.substring(0, pred.length() - 1);
			pred = pred.trim();
			attributeOnly[i] = pred.startsWith("@");
			if (attributeOnly[i]) pred = pred.substring(1);
			int eq = pred.indexOf('=');
			if (eq < 0) {
				if (i == n - 1) attr = pred;
				else keys[i] = pred;
				continue;
			}
			keys[i] = pred.substring(0, eq).trim();
			String v = pred.substring(eq + 1).trim();
			if (v.length() > 1 && (v.charAt(0) == '\'' || v.charAt(0) == '"') && v.charAt(v.length() - 1) == v.charAt(0))
				v = v.substring(1, v.length() - 1);
			values[i] = v;
		}
		selectedAttribute = attr;
	}

	public static XmlPath parse(String path) {
		return new XmlPath(path);
	}

	public static XmlPath compile(String path) {
		return new XmlPath(path);
	}

	/** The path with a last-step predicate matching the attribute's value. */
	public static XmlPath withAttribute(String path, String attribute, String value) {
		return new XmlPath(path + "[@" + attribute + "='" + value + "']");
	}

	boolean matches(int step, XmlNode node) {
		if (!names[step].equalsIgnoreCase(node.getTagName()) && !"*".equals(names[step]))
			return false;
		if (keys[step] == null)
			return true;
		String v = node.getAttribute(keys[step]);
		if (v == null && !attributeOnly[step])
			v = node.getChildText(keys[step]);
		return values[step] == null ? v != null : values[step].equals(v);
	}

	/** Index of the first step to look for among the children of the node the path starts at. */
	int firstStep(XmlNode from) {
		return anchored && names.length > 1 && names[0].equalsIgnoreCase(from.getTagName()) ? 1 : 0;
	}
}
