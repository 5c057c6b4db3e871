package ji.persistence;

import java.io.InputStream;

import ji.logging.jiLogger;
import ji.parser.xml.XmlNode;
import ji.parser.xml.XmlParser;

/** Reads an XML document into a node tree. */
public class XmlPersistenceHandler {
	private final jiLogger logger;

	public XmlPersistenceHandler(jiLogger logger) {
		this.logger = logger;
	}

	/** Reads the document into root (see {@link PersistenceReader}). */
	public void read(XmlNode root, InputStream in) throws Exception {
		PersistenceReader reader = new PersistenceReader(logger);
		reader.setTarget(root);
		XmlParser.parse(reader, in);
	}
}
