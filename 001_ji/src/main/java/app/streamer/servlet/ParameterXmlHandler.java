/*
 * Collects name and value attributes of "parameter" elements found inside the first element with
 * the configured name, both matched case-insensitively. startElement opens that element and clears
 * earlier values; endElement closes it and sets finished, so later elements of that name are
 * ignored. Subclasses read parameters after parsing.
 */
package app.streamer.servlet;

import java.util.Hashtable;

import ji.parser.xml.XmlHandler;

public class ParameterXmlHandler implements XmlHandler {

    boolean active = false;

    boolean finished = false;

    protected Hashtable parameters = new Hashtable();

    private String elementName;

    /**
     * The argument is the element name to match, not a session.
     */
    public ParameterXmlHandler(String sessionName) {
        this.elementName = sessionName;
    }

    protected String getElementName() {
        return elementName;
    }

    public void startDocument() throws Exception {
    }

    public void endDocument() throws Exception {
    }

    public void startElement(String name, Hashtable atts) throws Exception {

        // Once finished, an element with the same name falls through to the "parameter" test and
        // opens nothing.
        if (!finished && name.equalsIgnoreCase(elementName)) {
            active = true;
            parameters.clear();
        } else if (name.equalsIgnoreCase("parameter")) {
            String paramName = (String) atts.get("name");
            String paramValue = (String) atts.get("value");
            // Pairs are kept only inside the open element; a pair lacking either attribute is
            // skipped, since Hashtable takes no nulls, and a repeated name keeps the last value.
            if (active && paramName != null && paramValue != null) {
                parameters.put(paramName, paramValue);
            }
        }
    }

    public void endElement(String name) throws Exception {

        if (!finished && name.equalsIgnoreCase(elementName)) {
            active = false;
            finished = true;
        }
    }

    public void characters(String ch) throws Exception {

    }
}
