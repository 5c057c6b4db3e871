/*
 * Models a template element with name, previewdocument and annotations children; both equality and
 * the hash come from the src attributes of its two document references rather than from its name.
 */
package ji.server.burner.xml;

import ji.parser.xml.tag.jiNameNode;
import ji.parser.xml.type.jiXMLDataNode;

public class jiTemplate extends jiXMLDataNode {
	/**
	 * jiTemplate -- node holding a template's name, preview document
	 * and annotations.  It can hold 3 sub nodes.
	 */
	private static final long serialVersionUID = -8667227051623697017L;
	private static final Object[][] childTypes = { {	"name",				new jiNameNode().getClass()},
												   {	"previewdocument",	new jiPreviewDocument().getClass()},
												   {	"annotations",		new jiTemplateAnnotations().getClass()}
												 };
	
	public jiTemplate()	{
		super("template");
		
		a(jiTemplate.childTypes);
	}
	
	public boolean equals(Object obj) {
		boolean equals = false;

		if (obj instanceof jiTemplate) {
			equals = this.collectSources(this).equals(collectSources(((jiTemplate)obj)));
		}
		
		return equals;
	}
	
	public int hashCode() {
		return collectSources(this).hashCode();
	}
	
	/**
	 * Appends the annotations src and then the preview src, skipping any child that is absent, so
	 * src values "a.xml" and "p.tif" give the key "a.xmlp.tif".
	 */
	private String collectSources(jiTemplate template) {
		String sources = "";
		jiDocumentRef annotations = (jiDocumentRef)template.u("annotations");
		
		if (annotations!=null) {
			sources += annotations.getAttribute("src");
		}
		
		jiDocumentRef preview = (jiDocumentRef)template.u("previewdocument");
		
		if (preview!=null) {
			sources += preview.getAttribute("src");
		}
		
		return sources;
	}
}
