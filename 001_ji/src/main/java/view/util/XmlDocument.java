package view.util;

import java.util.Hashtable;

/** A configuration read from an XML document: its values by name. */
public class XmlDocument extends Hashtable {
}
