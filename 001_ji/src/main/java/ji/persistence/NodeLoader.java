package ji.persistence;

import java.io.InputStream;

import ji.logging.jiLogger;
import ji.parser.xml.XmlNode;

/** Loads a node tree from an XML stream. */
public class NodeLoader {
	public static void load(XmlNode root, InputStream in, jiLogger logger) throws Exception {
		new XmlPersistenceHandler(logger).read(root, in);
	}
}
