package ji.parser.xml;

/** The {@link XmlHandler} contract under the name some parsers' handlers use. */
public interface XmlContentHandler extends XmlHandler {
}
