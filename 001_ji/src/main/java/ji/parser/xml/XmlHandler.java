package ji.parser.xml;

import java.util.Hashtable;

/**
 * Receives the events of {@link XmlParser}: element names, their attributes as a Hashtable and each
 * run of character data in one piece.
 */
public interface XmlHandler {
	void startDocument() throws Exception;

	void endDocument() throws Exception;

	void startElement(String name, Hashtable attributes) throws Exception;

	void endElement(String name) throws Exception;

	void characters(String text) throws Exception;
}
