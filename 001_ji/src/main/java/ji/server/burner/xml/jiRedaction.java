/*
 * Represents the redaction node with template, parameterList and documentConfig children, and
 * takes its display name from the name attribute. Each of the two getters turns its child
 * parameter list into a ConfigStore, or returns null when the child is absent.
 * RedactionPolicyWrapper.getRedactionParameters reads the documentConfig form. Any two redaction
 * nodes compare equal.
 */
package ji.server.burner.xml;

import ji.parser.xml.XmlNode;
import ji.parser.xml.tag.jiParameterList;
import view.util.ConfigStore;

/**
 * <p>
 * <b>format</b><p>
 * <xmp>
 * <redaction name="sample-policy">
 *  <template>
 *      <previewdocument src="sampleid"/>
 *      <annotations src="exhibitors report"/>
 *  </template>
 *  <parameterList>
 *   <parameter name="a"></parameter>
 *  </patameterlist>
 *  <documentconfig>
 *     <parameter>view=Y</parameter>
 *  </documentconfig>
 * </redaction>
 * </xmp>
 *
 */
public class jiRedaction extends XmlNode {
  
	private static final long serialVersionUID = 2366440605572044046L;
	private static final Object[][] childTypes =
	{
		{"template",new jiTemplate().getClass()}
		,{"parameterList",new jiParameterList().getClass()}
		,{"documentConfig",new jiDocumentConfigNode().getClass()}
	};


	public jiRedaction ()
	{
		super("redaction");
		registerChildTypes(childTypes);
	}


	@Override
	public String getDisplayName()
	{
		return getAttribute("name");
	}
	

	public ConfigStore getParameters()
	{
		jiParameterList params = (jiParameterList)getChild("parameterList");
		if (params == null) return null;
		return params.toConfigStore();
	}

	public ConfigStore getDocumentConfigParameters()
	{
		// documentConfig is registered as jiDocumentConfigNode, a jiParameterList subclass, so
		// this cast holds for children built from that registration.
		jiParameterList params = (jiParameterList)getChild("documentConfig");
		if (params == null) return null;
		return params.toConfigStore();
	}

	public boolean equals(Object other)
	{
		boolean flag=false;
		if (other instanceof jiRedaction)
		{
			flag=true;
		}
		return flag;
	}
}
