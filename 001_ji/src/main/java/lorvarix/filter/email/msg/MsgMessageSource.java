/*
 * Reads an Outlook message through POI. The constructor parses the data source into a POIFS file
 * system, so getClassId can answer before any loading; load parses the source again and wraps it
 * in a MAPIMessage. Text properties come through text, which turns a missing chunk into null, so
 * addHeader skips absent headers. The body is HTML, else RTF, else plain text converted to HTML.
 */
package lorvarix.filter.email.msg;

import java.io.ByteArrayInputStream;

import org.apache.poi.hsmf.MAPIMessage;
import org.apache.poi.hsmf.datatypes.AttachmentChunks;
import org.apache.poi.hsmf.datatypes.Chunk;
import org.apache.poi.hsmf.exceptions.ChunkNotFoundException;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

import ji.io.DataSource;
import lorvarix.filter.email.MessageSource;

/** An Outlook (.msg) message, read with Apache POI. The body is the HTML body, else RTF, else plain text. */
public class MsgMessageSource extends MessageSource {

	private POIFSFileSystem fs;

	public MsgMessageSource(DataSource source, String context) throws Exception {
		super(source, context);
		fs = new POIFSFileSystem(new ByteArrayInputStream(readAll(source)));
	}

	/** The class id of the file's root storage, without braces. */
	public Object getClassId() {
		String id = fs.getRoot().getStorageClsid().toString();
		// The enclosing braces are stripped, so "{ABC}" becomes "ABC".
		return id.startsWith("{") ? id.substring(1, id.length() - 1) : id;
	}

	@Override
	protected void load() throws Exception {
		// The source is reparsed here, so a load after reset or setSource reads the current data.
		fs = new POIFSFileSystem(new ByteArrayInputStream(readAll(source)));
		MAPIMessage m = new MAPIMessage(fs);
		subject = text(m, 's');
		addHeader("From", text(m, 'f'));
		addHeader("Sent", text(m, 'd'));
		addHeader("To", text(m, 't'));
		addHeader("Cc", text(m, 'c'));
		addHeader("Subject", subject);
		String html = text(m, 'h'), rtf = text(m, 'r');
		if (html != null) {
			body = html;
			bodyType = "text/html";
		} else if (rtf != null) {
			body = rtf;
			bodyType = "application/rtf";
		} else {
			String plain = text(m, 'p');
			body = textToHtml(plain != null ? plain : "");
			bodyType = "text/html";
		}
		// Attachments without data are skipped; the long file name is preferred over the short
		// one, and the MIME type defaults to application/octet-stream.
		for (AttachmentChunks a : m.getAttachmentFiles()) {
			if (a.getAttachData() != null) {
				Chunk name = a.getAttachLongFileName() != null ? a.getAttachLongFileName() : a.getAttachFileName();
				String mime = a.getAttachMimeTag() != null ? a.getAttachMimeTag().getValue() : "application/octet-stream";
				// Unnamed attachments are numbered from the current count, so the first one
				// becomes attachment1.
				attachments.add(new Part(name != null ? name.toString() : "attachment" + (attachments.size() + 1), mime,
						a.getAttachData().getValue()));
			}
		}
	}

	/** A text property of the message, null when it has none. */
	private static String text(MAPIMessage m, char what) {
		try {
			switch (what) {
			case 's': return m.getSubject();
			// The date is shown in its Date.toString form, in the default time zone.
			case 'd': return m.getMessageDate() != null ? m.getMessageDate().getTime().toString() : null;
			case 'f': return m.getDisplayFrom();
			case 't': return m.getDisplayTo();
			case 'c': return m.getDisplayCC();
			case 'h': return m.getHtmlBody();
			case 'r': return m.getRtfBody();
			// Any other code, such as the 'p' used by load, returns the plain text body.
			default: return m.getTextBody();
			}
		} catch (ChunkNotFoundException e) {
			return null;
		}
	}
}
