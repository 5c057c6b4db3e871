/*
 * Writes the control reply as XML: beginPart opens a part element, writeField adds escaped fields
 * inside it and endPart closes and flushes it.
 */
package ji.net.multipart;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import ji.logging.jiLogger;

/**
 * Writes the control reply for an XML client: &lt;part name="..."&gt; elements holding
 * &lt;field name="..."&gt;value&lt;/field&gt; elements.
 */
public class XmlMultipartProcessor extends MultipartProcessor {

	public XmlMultipartProcessor(String logSource, jiLogger logger, HttpServletResponse response) {
		super(logSource, null, logger, response);
	}

	@Override
	public void beginPart(String name) throws IOException {
		// Set before any output, since a servlet response ignores a content type change once it is
		// committed.
		response.setContentType("text/xml; charset=UTF-8");
		write("<part name=\"" + escape(name) + "\">\n");
	}

	@Override
	public void writeField(String name, String value) throws IOException {
		write("<field name=\"" + escape(name) + "\">" + escape(value) + "</field>\n");
	}

	@Override
	public void endPart() throws IOException {
		write("</part>\n");
		response.getOutputStream().flush();
	}

	static String escape(String text) {
		// Ampersands are replaced first so the entities added by the later replacements are not
		// escaped twice; null gives empty text.
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;");
	}
}
