/*
 * Covers the XML layer from parsing to persistence. It tests the event parser, including how it
 * reports text, malformed input and handler exceptions. It tests path selection, removal and
 * setting on a loaded node tree. It also runs a full write and read of a Persistable through gzip.
 * Redaction and Policy pair tag names with node classes, and the read-back checks find those
 * classes again. Burn ties a Redaction root to Persistable with its doc type and public id, and
 * NodeLoader fills an existing root from a stream in both the path test and the final check.
 */
package ji.parser.xml;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import ji.parser.xml.tag.jiIdNode;
import ji.parser.xml.tag.jiMessageNode;
import ji.parser.xml.tag.jiNameNode;
import ji.parser.xml.tag.jiPasswordNode;
import ji.parser.xml.type.jiBase64DataNode;
import ji.parser.xml.type.jiXMLDataNode;
import ji.persistence.NodeLoader;
import ji.persistence.Persistable;

import org.junit.Test;

public class XmlPersistenceTest {

	/** A scheduled-redaction-like root: registered id, name, password, message and base 64 annotations. */
	public static class Redaction extends g {
		/**
		 * Names the root tag scheduledredaction and passes tag-class pairs for the children the
		 * round trip later reads back as those types.
		 */
		public Redaction() {
			super("scheduledredaction");
			a(new Object[][] {{"id", jiIdNode.class}, {"name", jiNameNode.class}, {"userPassword", jiPasswordNode.class},
					{"message", jiMessageNode.class}, {"annotations", Annotations.class}, {"policy", Policy.class}});
		}
	}

	/**
	 * Base 64 data node for the annotations tag; getDecodedData gives back the text encoded into
	 * it.
	 */
	public static class Annotations extends jiBase64DataNode {
		public Annotations() {
			super("annotations");
		}
	}

	/**
	 * XML data node that holds its own text plus an id child typed as jiIdNode.
	 */
	public static class Policy extends jiXMLDataNode {
		public Policy() {
			super("policy");
			registerChildTypes(new Object[][] {{"id", jiIdNode.class}});
		}
	}

	/**
	 * Passes 800, the ".brn" suffix and the id to Persistable as they stand.
	 */
	public static class Burn extends Persistable {
		public Burn(String id) throws Exception {
			super(800, ".brn", id);
		}

		/**
		 * Builds a fresh Redaction for each Burn, with the id passed through toInternalId.
		 * getExternalId reads the id child and appends ".brn", so "42" gives "42.brn".
		 */
		protected XmlNode makeRoot(String id) throws Exception {
			Redaction r = new Redaction();
			r.a("id", toInternalId(id));
			return r;
		}

		/**
		 * Used on reading: read returns a new Burn rather than filling this one, which
		 * assertNotSame checks below.
		 */
		public Persistable create(String id) throws Exception {
			return new Burn(id);
		}

		public String getExternalId() {
			return rootNode.getChildText("id") + ".brn";
		}

		protected String getDocType() {
			return "scheduledredaction";
		}

		protected String getPublicId() {
			return "-//TEST//DTD ScheduledBurn 1.0 XML//EN";
		}
	}

	@Test
	public void parserHandsOnWholeTextRunsAndReportsBadXml() throws Exception {
		// Records each callback as a short token, so the whole event sequence compares as one
		// string.
		final List events = new ArrayList();
		XmlHandler h = new XmlHandler() {
			public void startDocument() { events.add("<<"); }
			public void endDocument() { events.add(">>"); }
			public void startElement(String name, Hashtable atts) { events.add(name + atts); }
			public void endElement(String name) { events.add("/" + name); }
			public void characters(String text) { events.add("'" + text + "'"); }
		};
		// The entity, the escaped '<' and the CDATA section arrive as one characters call, 'x < y
		// & z'. The whitespace-only text between tags raises none.
		XmlParser.parse(h, new StringReader("<a k=\"1 &amp; 2\">\n  <b>x &lt; y<![CDATA[ & z]]></b>\n</a>"));
		assertEquals("[<<, a{k=1 & 2}, b{}, 'x < y & z', /b, /a, >>]", events.toString());

		try {
			// The mismatched end tag makes parse throw XmlFormatException.
			XmlParser.parse(h, new StringReader("<a><b></a>"));
			fail();
		} catch (XmlFormatException expected) {
		}
		// An exception thrown by the handler reaches the caller as the same object, not wrapped.
		final Exception own = new IllegalStateException("handler");
		try {
			XmlParser.parse(new ParameterCollector() {
				public void startElement(String name, Hashtable atts) throws Exception { throw own; }
			}, new StringReader("<a/>"));
			fail();
		} catch (IllegalStateException e) {
			assertSame(own, e);
		}
	}

	/**
	 * No-op handler, so a test overrides only the callback it needs.
	 */
	static class ParameterCollector implements XmlContentHandler {
		public void startDocument() {}
		public void endDocument() {}
		public void startElement(String name, Hashtable atts) throws Exception {}
		public void endElement(String name) {}
		public void characters(String text) {}
	}

	/**
	 * Fills a fresh redactionpolicy root from UTF-8 bytes through NodeLoader and returns that
	 * root.
	 */
	private static XmlNode load(String xml) throws Exception {
		XmlNode root = new XmlNode("redactionpolicy");
		NodeLoader.load(root, new ByteArrayInputStream(xml.getBytes("UTF-8")), null);
		return root;
	}

	@Test
	public void pathsSelectNodesTextAndAttributes() throws Exception {
		XmlNode root = load("<redactionpolicy><filing><redacted><title>R</title><destinationlist>"
				+ "<destination><id>d1</id></destination><destination><id>d2</id></destination></destinationlist></redacted>"
				+ "<original><title>O</title></original></filing>"
				+ "<redaction><template><annotations src=\"ann\"/></template><parameterList>"
				+ "<parameter name=\"a\" value=\"1\"/><parameter name=\"b\" value=\"2\"/><parameter name=\"a\" value=\"3\"/>"
				+ "</parameterList></redaction></redactionpolicy>");

		// A path may start with the root's own tag, as here, or with its children, as below; a
		// leading slash is allowed either way.
		assertEquals(2, root.findAll(XmlPath.parse("/redactionpolicy/filing/redacted/destinationlist/destination")).size());
		assertEquals("O", root.getText(XmlPath.parse("/filing/original/title")));
		assertEquals("R", root.getText(XmlPath.parse("filing/redacted/title")));
		// A trailing [@src] asks for that attribute of the last node rather than its text.
		assertEquals("ann", root.getPathAttribute(XmlPath.parse("redaction/template/annotations[@src]")));
		// tags match ignoring case
		assertEquals(3, root.findAll(XmlPath.parse("redaction/parameterlist/parameter")).size());
		// withAttribute picks the parameter whose name attribute is b, skipping both a entries.
		XmlNode b = root.findFirst(XmlPath.withAttribute("redaction/parameterList/parameter", "name", "b"));
		assertEquals("2", b.getValue("value"));
		// [id='d2'] tests a child element's text, while [@id='d2'] tests an attribute these
		// destinations lack, so it finds nothing.
		assertEquals("d2", root.findFirst(XmlPath.parse("filing/redacted/destinationlist/destination[id='d2']")).getChildText("id"));
		assertNull(root.findFirst(XmlPath.parse("filing/redacted/destinationlist/destination[@id='d2']")));

		// an unclosed predicate at the end, as callers write it, removes every match and nothing else
		XmlNode list = root.findFirst(XmlPath.parse("redaction/parameterList"));
		list.removeMatching(NodeSelector.compile("parameter[name=a"));
		// Both name=a entries are gone and the b one stays.
		assertEquals(1, list.getChildren("parameter").size());
		assertEquals("b", list.getChild("parameter").getAttribute("name"));

		// setting along a path builds the missing steps once
		root.setText(XmlPath.parse("filing/redacted/title"), "R2");
		// previewdocument does not exist yet. The first call creates it, and the second finds it
		// and overwrites src, leaving one node with q.
		root.setAttribute(XmlPath.parse("redaction/template/previewdocument"), "src", "p");
		root.setAttribute(XmlPath.parse("redaction/template/previewdocument"), "src", "q");
		assertEquals("R2", root.getText(XmlPath.parse("filing/redacted/title")));
		assertEquals(1, root.findAll(XmlPath.parse("redaction/template/previewdocument")).size());
		// compile accepts the same path text as parse here.
		assertEquals("q", root.getValue(XmlPath.compile("redaction/template/previewdocument[@src]")));
	}

	@Test
	public void scheduledRedactionIsWrittenAndReadBackUnchanged() throws Exception {
		// The root comes from makeRoot; its id "-1" is replaced with 42 below.
		Burn burn = new Burn("-1");
		Redaction r = (Redaction) burn.getPersistentRoot();
		r.a("id", "42");
		// Markup characters and quotes in text must be escaped on write and restored on read.
		r.a("name", "Q3 <report> & \"notes\"");
		// Leading and trailing spaces must survive the round trip.
		r.a("userPassword", "  spaced  ");
		// The annotations child holds base 64 text, checked below through getDecodedData.
		r.setChildValue("annotations", java.util.Base64.getEncoder().encodeToString("[TEXT]\nX=1\n".getBytes("UTF-8")));
		r.getChild("annotations").setAttribute("format", "ini");
		// Message node with constant 1410, two arguments (one holding a comma) and a flag read
		// back as isTranslateArgs.
		r.addChild(new jiMessageNode(1410, new String[] {"a,b", "c"}, true));
		Policy p = new Policy();
		p.j("policy text");
		p.setChildValue("id", "p1");
		r.addChild(p);
		// After reading, getTimestamp gives the lastModified date (5000), not the created one.
		burn.setCreated(new Date(1000));
		burn.setLastModified(new Date(5000));
		assertEquals("42.brn", burn.getExternalId());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Written through gzip and read back through gzip; read is called on the original Burn.
		burn.write(new GZIPOutputStream(out));
		Burn stored = (Burn) burn.read(new GZIPInputStream(new ByteArrayInputStream(out.toByteArray())), null);

		assertNotSame(burn, stored);
		// The string forms of the two trees must match, so nothing is lost or reordered.
		assertEquals(r.toString(), stored.getPersistentRoot().toString());
		Redaction back = (Redaction) stored.getPersistentRoot();
		assertEquals("42", back.k("id"));
		assertEquals("Q3 <report> & \"notes\"", back.k("name"));
		assertTrue(back.u("userPassword") instanceof jiPasswordNode);
		assertEquals("[TEXT]\nX=1\n", ((Annotations) back.u("annotations")).getDecodedData());
		jiMessageNode m = (jiMessageNode) back.u("message");
		assertEquals(1410, m.getMessageConstant());
		assertArrayEquals(new String[] {"a,b", "c"}, m.getMessageArgs());
		assertTrue(m.isTranslateArgs());
		assertFalse(m.isServerMessagePresent());
		assertEquals("p1", ((Policy) back.u("policy")).k("id"));
		assertEquals("policy text", back.u("policy").getText());
		assertEquals(new Date(5000), stored.getTimestamp());
		assertTrue(stored.isOlderThan(new Date(6000)));
		// A freshly read persistable is neither new nor dirty.
		assertFalse(stored.isNew() || stored.isDirty());

		// reading into an existing tree replaces the children the document names and keeps the others
		XmlNode target = new Redaction();
		((g) target).a("id", "7");
		((g) target).a("name", "old");
		// Loading adds both name children in document order in place of "old". The id child,
		// absent from the document, stays "7".
		NodeLoader.load(target, new ByteArrayInputStream("<scheduledredaction><name>new</name><name>two</name></scheduledredaction>".getBytes()), null);
		assertEquals("7", target.getChildText("id"));
		assertEquals(2, target.getChildCount("name"));
		assertEquals("new", target.getChildText("name"));
	}
}
