/*
 * Parses the RTF body into a styled document, then inserts the headers at its start. Each header
 * name is in bold, followed by its value and a newline, and a blank line comes before the body;
 * the pane then carries the kit and this document.
 */
package lorvarix.filter.email;

import java.io.ByteArrayInputStream;

import javax.swing.JEditorPane;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.rtf.RTFEditorKit;

import ji.document.DocumentModel;

/** An RTF body under the message headers, drawn with Swing's RTF kit. */
public class RtfMessageWriter extends MessageWriter {

	public RtfMessageWriter(MessageSource source, DocumentModel document) {
		super(source, document);
	}

	@Override
	protected JEditorPane createPane(String body) throws Exception {
		RTFEditorKit kit = new RTFEditorKit();
		DefaultStyledDocument doc = (DefaultStyledDocument) kit.createDefaultDocument();
		// ISO-8859-1 gives one byte per char, which matches how EmlMessageSource decodes RTF
		// parts.
		kit.read(new ByteArrayInputStream(body.getBytes("ISO-8859-1")), doc, 0);
		SimpleAttributeSet bold = new SimpleAttributeSet();
		StyleConstants.setBold(bold, true);
		int at = 0;
		for (String[] h : source.getHeaders()) {
			doc.insertString(at, h[0] + ": ", bold);
			// The variable at tracks the insert offset: for header "To" with value "a" it moves by
			// 4 and then by 2, so the next header starts at 6.
			at += h[0].length() + 2;
			doc.insertString(at, h[1] + "\n", null);
			at += h[1].length() + 1;
		}
		doc.insertString(at, "\n", null);
		JEditorPane pane = new JEditorPane();
		pane.setEditorKit(kit);
		pane.setDocument(doc);
		return pane;
	}
}
