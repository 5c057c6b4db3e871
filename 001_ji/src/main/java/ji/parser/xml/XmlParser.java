/*
 * Turns SAX callbacks into XmlHandler calls through an adapter that buffers character data and
 * flushes it before each tag event and at document end. Handler exceptions travel wrapped in
 * SAXException and are unwrapped after the parse, so the caller receives the handler's own
 * exception rather than an XmlFormatException.
 */
package ji.parser.xml;

import java.io.InputStream;
import java.io.Reader;
import java.util.Hashtable;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Drives an {@link XmlHandler} over a document with the JDK's SAX parser. Character data is handed
 * on once per run between tags; runs of white space only are dropped. External DTDs are not
 * fetched. Malformed input gives an {@link XmlFormatException}; a handler's own exception is
 * thrown as it is.
 */
public class XmlParser {

	public static void parse(XmlHandler handler, Reader in) throws Exception {
		run(handler, new InputSource(in));
	}

	public static void parse(XmlHandler handler, InputStream in) throws Exception {
		run(handler, new InputSource(in));
	}

	private static void run(final XmlHandler handler, InputSource source) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		DefaultHandler adapter = new DefaultHandler() {
			private final StringBuilder text = new StringBuilder();

			private void flush() throws Exception {
				// A run of white space alone, such as indentation between tags, is dropped; other
				// runs pass on untrimmed, and the buffer is cleared either way.
				if (text.length() > 0 && text.toString().trim().length() > 0)
					handler.characters(text.toString());
				text.setLength(0);
			}

			// Answering every external entity, the DTD included, with empty input is what keeps
			// them from being fetched.
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new java.io.StringReader(""));
			}

			public void startDocument() throws SAXException {
				try { handler.startDocument(); } catch (Exception e) { throw new SAXException(e); }
			}

			public void endDocument() throws SAXException {
				try { flush(); handler.endDocument(); } catch (Exception e) { throw new SAXException(e); }
			}

			public void startElement(String uri, String local, String qName, Attributes atts) throws SAXException {
				// Attributes are keyed by qualified name, and a Hashtable keeps no order.
				Hashtable table = new Hashtable();
				for (int i = 0; i < atts.getLength(); i++)
					table.put(atts.getQName(i), atts.getValue(i));
				// Flushing first delivers text that preceded this tag before the tag's own event;
				// the wrap is needed because SAX callbacks may only throw SAXException.
				try { flush(); handler.startElement(qName, table); } catch (Exception e) { throw new SAXException(e); }
			}

			public void endElement(String uri, String local, String qName) throws SAXException {
				try { flush(); handler.endElement(qName); } catch (Exception e) { throw new SAXException(e); }
			}

			public void characters(char[] ch, int start, int length) {
				text.append(ch, start, length);
			}
		};
		try {
			factory.newSAXParser().parse(source, adapter);
		} catch (SAXParseException e) {
			throw new XmlFormatException(e.getMessage(), e);
		} catch (SAXException e) {
			if (e.getException() != null)
				throw e.getException();
			throw new XmlFormatException(e.getMessage(), e);
		}
	}
}
