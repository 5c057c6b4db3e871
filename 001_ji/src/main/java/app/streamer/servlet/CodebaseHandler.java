/*
 * Parses the element named by DocumentFlags.getTagName() like its parent, also keeping that
 * element's codebase attribute URL-decoded as UTF-8, and builds a DocumentFlags that carries the
 * collected parameters.
 */
package app.streamer.servlet;

import java.net.URLDecoder;
import java.util.Hashtable;

import ji.document.DocumentFlags;

public class CodebaseHandler extends ParameterXmlHandler {

    private String codebase = null;
    public CodebaseHandler(){
    	super(DocumentFlags.getTagName());
    	
    }

    public DocumentFlags createDocument() {

    	// Built with a null string and false, then given the parameters collected while parsing.
    	DocumentFlags document = DocumentFlags.create((String) null, false);
        document.setParameters(parameters);

        return document;
    }

    @Override
    public void startElement(String name, Hashtable attributes) throws Exception {

        // Uses the same first-element test as the superclass and runs before it, while finished is
        // still false.
        if (!finished && name.equalsIgnoreCase(getElementName())) {
            codebase = URLDecoder.decode((String) attributes.get("codebase"), "UTF-8");
        }
        super.startElement(name, attributes);
    }

    public String getCodebase() {
        return codebase;
    }
}
