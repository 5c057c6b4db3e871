/*
 * Represents a documentData node holding a documentId and a parameterList. getParameterValue
 * returns the value of the first parameter whose name attribute matches, or null if none does. The
 * static extractDocumentTitle pulls a title out of a spec string by text scanning, without parsing
 * XML.
 */
package ji.server.burner.xml;

import ji.parser.xml.XmlNode;
import ji.parser.xml.XmlPath;
import ji.parser.xml.tag.jiParameterList;

public class jiDocumentDataNode extends XmlNode
{

	private static final long serialVersionUID = -8759243423939416836L;
	private static final Object[][] childTypes =
	{
		{"documentId",new jiDocumentIdNode().getClass()}
		,{"parameterList",new jiParameterList().getClass()}
	};

	public jiDocumentDataNode()
	{
		super("documentData");
		registerChildTypes(childTypes);
		setValueNode(true);
	}


	public static jiDocumentDataNode forDocumentId(String id)
	throws Exception
	{
		jiDocumentDataNode r = new jiDocumentDataNode();
		r.setDocumentId(id);
		return r;
	}

	protected void setDocumentId(String id)
	throws Exception
	{
		setChildText("documentId",id);
	}

	public String getDocumentTitle()
	{
		return getParameterValue("documenttitle");
	}


	public String getParameterValue(String name)
	{
		String ret=null;
		XmlNode docParamTag=findFirst(
			XmlPath.withAttribute(
				"parameterList/parameter"
				,"name"
				,name
				)
		);

		if( docParamTag != null )
		{
			ret = docParamTag.getValue("value");
		}

		return ret;
	}

	public static final String extractDocumentTitle(String docSpec) {
		//documenttitle{Customers_EN}

		int pos = docSpec.indexOf("documenttitle");
        String val = docSpec;
		int end = -1;
		if (pos != -1) {
			// The extra 1 skips one separator character after the keyword. For
			// a=1&documenttitle={X}&b=2, the remaining text is {X}&b=2, which is cut at & to {X}
			// and then reduced to X between the braces.
			pos += "documenttitle".length()+1;
			if (pos < val.length()) {
				val = docSpec.substring(pos);
				end = val.indexOf('&');
				if (end != -1)
					val = val.substring(0, end);
				pos = val.indexOf("{");
				end = val.indexOf("}");
				pos = pos + 1;
				// With no closing brace, the text after the keyword, up to any &, is returned as
				// is. When the keyword is absent or ends the string, docSpec comes back unchanged.
				if (end == -1 || pos >= val.length())
					 { // do nothing
					} else {
					val = val.substring(pos, end);
				}
			}
		}

		return val;
	}
}
