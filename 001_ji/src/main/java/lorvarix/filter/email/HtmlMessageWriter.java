/*
 * Builds an HTML page from the message's headers, set out as a two-column table with escaped names
 * and values, then a rule, then the inner body with img, link and object tags removed. It parses
 * that page synchronously into an HTMLDocument held by a JEditorPane, which MessageWriter then
 * lays out and prints.
 */
package lorvarix.filter.email;

import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JEditorPane;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

import ji.document.DocumentModel;

/** An HTML body under a table of the message headers, drawn with Swing's HTML kit. */
public class HtmlMessageWriter extends MessageWriter {

	/**
	 * Group 1 is the content of the body element, and (?is) makes the match case-insensitive and
	 * lets it span lines; when </body> is missing, the $ alternative runs the match to the end of
	 * the input.
	 */
	private static final Pattern BODY = Pattern.compile("(?is)<body[^>]*>(.*?)(</body>|$)");
	/** Remote images, linked stylesheets and objects are not fetched or created while drawing. */
	private static final Pattern IMG = Pattern.compile("(?is)<(img|link|object)[^>]*>");

	public HtmlMessageWriter(MessageSource source, DocumentModel document) {
		super(source, document);
	}

	@Override
	protected JEditorPane createPane(String body) throws Exception {
		Matcher m = BODY.matcher(body);
		// Without a body tag, the whole string is used as the body.
		String inner = m.find() ? m.group(1) : body;
		StringBuilder html = new StringBuilder("<html><body><table>");
		// Header names and values are escaped, so a value such as a<b is shown as text rather than
		// read as markup.
		for (String[] h : source.getHeaders()) {
			html.append("<tr><td valign=\"top\"><b>").append(escape(h[0])).append(":</b></td><td>").append(escape(h[1]))
					.append("</td></tr>");
		}
		html.append("</table><hr>").append(IMG.matcher(inner).replaceAll("")).append("</body></html>");
		JEditorPane pane = new JEditorPane();
		HTMLEditorKit kit = new HTMLEditorKit();
		pane.setEditorKit(kit);
		HTMLDocument doc = (HTMLDocument) kit.createDefaultDocument();
		// A meta charset tag in the body does not interrupt reading, because the text is already a
		// Java string.
		doc.putProperty("IgnoreCharsetDirective", Boolean.TRUE);
		// A negative priority makes kit.read load synchronously, so the document is complete by
		// the time the pane is returned and measured.
		doc.setAsynchronousLoadPriority(-1);
		kit.read(new StringReader(html.toString()), doc, 0);
		pane.setDocument(doc);
		return pane;
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
