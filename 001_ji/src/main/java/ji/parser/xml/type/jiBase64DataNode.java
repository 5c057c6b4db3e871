package ji.parser.xml.type;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** A node whose text is base 64 data. */
public class jiBase64DataNode extends jiXMLDataNode {
	private static final long serialVersionUID = 1L;

	public jiBase64DataNode(String tagName) {
		super(tagName);
	}

	/** The text decoded from base 64 as UTF-8; null when there is no text. */
	public String getDecodedData() {
		String text = getText();
		return text == null ? null : new String(Base64.getMimeDecoder().decode(text), StandardCharsets.UTF_8);
	}
}
