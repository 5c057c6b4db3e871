/*
 * Reads one parameter's name and value, taking the name or value entry first and falling back to
 * the element text split at its first '='.
 */
package ji.parser.xml.tag;

import ji.parser.xml.type.jiXMLDataNode;

/**
 * One parameter: {@code <parameter name="n" value="v"/>}, {@code <parameter name="n">v</parameter>},
 * {@code <parameter><name>n</name><value>v</value></parameter>} or {@code <parameter>n=v</parameter>}.
 */
public class jiParameter extends jiXMLDataNode {
	private static final long serialVersionUID = 1L;

	public jiParameter() {
		super("parameter");
	}

	public String getName() {
		String name = getValue("name");
		// An '=' at index 0 yields no name: "=v" gives null, while "a = b" gives "a".
		if (name == null && getText() != null && getText().indexOf('=') > 0)
			name = getText().substring(0, getText().indexOf('=')).trim();
		return name;
	}

	public String getDisplayName() {
		return getName();
	}

	public String getParamValue() {
		String value = getValue("value");
		// With a name entry present, or with no '=', the whole untrimmed text is the value.
		if (value == null && getText() != null)
			value = getValue("name") == null && getText().indexOf('=') > 0 ? getText().substring(getText().indexOf('=') + 1).trim() : getText();
		return value;
	}

	/** Set by the attribute editable="true". */
	public boolean isEditable() {
		return "true".equalsIgnoreCase(getAttribute("editable"));
	}
}
