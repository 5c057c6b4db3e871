/*
 * Models a redactionpolicy XML element whose recognised children are id, name, description,
 * redaction, documentset, filing and schedulesecurity, and reads them back through typed getters.
 * The redaction child's document configuration is reached through getOptions. getOptionsTable and
 * getDocument copy that configuration into a new Hashtable or XmlDocument, and return null when
 * the redaction child or its configuration is absent. Two policies are compared by id alone.
 */
package ji.server.burner.xml;

import java.util.Hashtable;

import ji.parser.xml.XmlPath;
import ji.parser.xml.tag.jiDescriptionNode;
import ji.parser.xml.tag.jiIdNode;
import ji.parser.xml.tag.jiNameNode;
import ji.parser.xml.type.jiXMLDataNode;
import view.util.ConfigStore;

public class jiRedactionPolicy extends jiXMLDataNode {
	private static final long serialVersionUID = 7641270068814176604L;
	/**
	 * Pairs each accepted child tag name with the node class built for it; every constructor
	 * passes this table to a through the no-argument constructor.
	 */
	private static final Object[][]	childTypes = { {	"id",			new jiIdNode().getClass()},
												   {	"name",			new jiNameNode().getClass()},
												   {	"description",	new jiDescriptionNode().getClass()},
												   {	"redaction",	new jiRedaction().getClass()},
												   {	"documentset",	new jiDocumentSet().getClass()},
												   {	"filing",		new jiFiling().getClass()},
												   {	"schedulesecurity", new jiScheduleSecurity().getClass()}
												 };
	private XmlPath redactionParser = new XmlPath("redaction");
	
	public jiRedactionPolicy() {
		super("redactionpolicy");
		a(jiRedactionPolicy.childTypes);
	}
	
	public jiRedactionPolicy(String id) {
		// The id must contain a dot, or substring gets an end index of -1 and throws; only the
		// text before the first dot is kept, so "42.xml" becomes "42".
		this(id.substring(0, id.indexOf(".")), 800);
	}

	public jiRedactionPolicy(String id, int chunkSize) {
		this();
		
		jiIdNode	identifer = new jiIdNode();

		identifer.j(id);
		a(identifer);
	}

	public String getId() {
		return k("id");
	}
	
	public String getName() {
		return k("name");
	}
	
	public String getDescription() {
		return k("description");
	}
	
	public jiRedaction getRedaction() {
		return (jiRedaction)u("redaction");
	}
	
	public ConfigStore getOptions() {
		jiRedaction redaction = getRedaction();
		ConfigStore options = null;
		
		if (redaction!=null) {
			options = redaction.getDocumentConfigParameters();
		}
		
		return options;
	}
	
	public Hashtable getOptionsTable() {
		ConfigStore options = getOptions();
		Hashtable table;
		
		if (options==null) {
			table = null;
		}
		else {
			table = new Hashtable();
			// The entries are copied into a new table, so putting or removing entries in the
			// returned Hashtable leaves the policy's configuration unchanged; Hashtable refuses
			// null keys and values.
			table.putAll(options);
		}
		
		return table;
	}
	
	/** The document configuration of the policy as a document of values; null when it has none. */
	public view.util.XmlDocument getDocument() {
		ConfigStore options = getOptions();
		view.util.XmlDocument document = null;
		if (options != null) {
			document = new view.util.XmlDocument();
			document.putAll(options);
		}
		return document;
	}

	public boolean equals(Object obj) {
		boolean equals = false;

		if (obj instanceof jiRedactionPolicy) {
			equals = a((Object)getId(), (Object)((jiRedactionPolicy)obj).getId());
		}
		
		return equals;
	}
}
