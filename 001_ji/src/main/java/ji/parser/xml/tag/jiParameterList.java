/*
 * Collects the children registered under the tag "parameter" into a ConfigStore of name/value
 * pairs; the list's own tag name can be chosen.
 */
package ji.parser.xml.tag;

import java.util.Iterator;
import java.util.List;

import ji.parser.xml.type.jiXMLDataNode;
import view.util.ConfigStore;

/** A list of {@link jiParameter} children. */
public class jiParameterList extends jiXMLDataNode {
	private static final long serialVersionUID = 1L;

	private static final Object[][] childTypes = {{"parameter", jiParameter.class}};

	public jiParameterList() {
		this("parameterList");
	}

	public jiParameterList(String tagName) {
		super(tagName);
		registerChildTypes(childTypes);
	}

	/** The parameters as name/value pairs; those without name or value are left out. */
	public ConfigStore toConfigStore() {
		ConfigStore store = new ConfigStore();
		// A null children list yields an empty store.
		List list = getChildren("parameter");
		if (list != null)
			for (Iterator i = list.iterator(); i.hasNext();) {
				Object next = i.next();
				// Children of another class under that tag are skipped rather than failing the
				// cast.
				if (!(next instanceof jiParameter))
					continue;
				jiParameter p = (jiParameter) next;
				if (p.getName() != null && p.getParamValue() != null)
					store.put(p.getName(), p.getParamValue());
			}
		return store;
	}
}
