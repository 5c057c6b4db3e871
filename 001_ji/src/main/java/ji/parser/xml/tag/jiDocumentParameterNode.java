package ji.parser.xml.tag;

import java.util.Iterator;
import java.util.List;

/** The documentParameter list of a burn specification. */
public class jiDocumentParameterNode extends jiParameterList {
	private static final long serialVersionUID = 1L;

	public jiDocumentParameterNode() {
		super("documentParameter");
	}

	public boolean hasParameter(String name) {
		List list = getChildren("parameter");
		if (list != null)
			for (Iterator i = list.iterator(); i.hasNext();)
				if (name.equals(((jiParameter) i.next()).getName()))
					return true;
		return false;
	}

	/** Adds {@code <parameter name="..." value="..."/>}; earlier ones of that name stay. */
	public void addParameter(String name, String value) throws Exception {
		jiParameter p = (jiParameter) createChild("parameter");
		p.setAttribute("name", name);
		p.setAttribute("value", value);
		addChild(p);
	}
}
