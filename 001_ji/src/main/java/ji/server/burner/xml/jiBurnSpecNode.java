package ji.server.burner.xml;

import ji.parser.xml.XmlNode;
import ji.parser.xml.tag.jiDocumentParameterNode;
import ji.parser.xml.tag.jiParameterList;
import view.util.ConfigStore;

/**
 * This object represents the XML tag for burn spec.
 * <p>
 * <xmp>
 *[tag dependent on type 'series module', 'document set', etc]
 *   [optional: A list of document configuration info.]
 *   [optional: The list of pages to include]
 *   [optional: The list of annotations to include]
 *   [optional: The template of the output filename.]
 *   [optional: A list of parameters global to a batch specification
 *</xmp>
 *
 */
public class jiBurnSpecNode extends XmlNode {
	/**
	 * Maps tag names to node classes. Each instance here is made once, at class load, only to get
	 * its class.
	 */
	private static final Object[][] childTypes = {{"documentConfig", new jiDocumentConfigNode().getClass()},
			{"pages", new jiPagesNode().getClass()}, {"annotations", new jiAnnotationsNode().getClass()},
			{"filename", new jiFilenameNode().getClass()},
			{"documentParameter", new jiDocumentParameterNode().getClass()}};

	private ConfigStore documentParams;

	public jiBurnSpecNode() {
		super("burnspec");
		registerChildTypes(childTypes);
		documentParams = null;
	}

	/**
	 * Returns null when there is no documentConfig child. Otherwise a new store is built on every
	 * call.
	 */
	public ConfigStore getDocumentConfig() {
		ConfigStore store = null;
		jiDocumentConfigNode configNode = (jiDocumentConfigNode) getChild("documentConfig");
		if (configNode != null)
			store = configNode.toConfigStore();

		return store;
	}

	/**
	 * Returns null when there is no documentParameter child at all.
	 */
	public String getDocumentParameter(String name) {
		String value = null;
		ConfigStore params = getDocumentParameters();
		if (params != null)
			value = params.lookup(name);

		return value;
	}

	/**
	 * Builds a new store on every call, so callers looking up several names may want to keep it.
	 */
	public ConfigStore getDocumentParameters() {
		jiParameterList params = (jiParameterList) getChild("documentParameter");
		if (params == null)
			return null;
		return params.toConfigStore();
	}
}
