/*
 * Parses the whole data source into a JavaMail MimeMessage each time isValid or load runs, and
 * uses messageOptions as session properties when they are a Properties. load fills the From, Sent,
 * To, Cc and Subject headers, then walks the MIME tree depth-first to pick a body and collect
 * attachments. An HTML part wins over RTF, and RTF wins over plain text. Plain text, or an empty
 * string when there is none, is turned into HTML through textToHtml.
 */
package lorvarix.filter.email.eml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

import ji.document.DocumentModel;
import ji.io.DataSource;
import ji.v1event.EventSink;
import lorvarix.filter.email.MessageSource;

/** An RFC 822 (.eml) message, read with JavaMail. The body is the first HTML part, else RTF, else plain text. */
public class EmlMessageSource extends MessageSource {

	private final Object options;

	public EmlMessageSource(DataSource source, DocumentModel document, Object messageOptions, EventSink sink, Object password) {
		// The document's log name becomes the log id; with no document the log id is null.
		super(source, document != null ? document.getLogName() : null);
		this.document = document;
		this.options = messageOptions;
		eventSink = sink;
	}

	/** A message with at least a From, Date or Subject header and a content type. */
	public boolean isValid() {
		try {
			// Any parse or header failure makes the source invalid instead of throwing.
			MimeMessage m = parse();
			return (m.getHeader("From") != null || m.getHeader("Date") != null || m.getHeader("Subject") != null)
					&& m.getContentType() != null;
		} catch (Exception e) {
			return false;
		}
	}

	private MimeMessage parse() throws Exception {
		// Option objects of any other type fall back to empty session properties.
		Session session = Session.getInstance(options instanceof Properties ? (Properties) options : new Properties());
		// readAll seeks to 0 first, so each parse rereads the whole source.
		return new MimeMessage(session, new ByteArrayInputStream(readAll(source)));
	}

	@Override
	protected void load() throws Exception {
		MimeMessage m = parse();
		subject = m.getSubject();
		addHeader("From", addresses(m.getFrom()));
		addHeader("Sent", m.getSentDate() != null ? m.getSentDate().toString() : null);
		addHeader("To", addresses(m.getRecipients(MimeMessage.RecipientType.TO)));
		addHeader("Cc", addresses(m.getRecipients(MimeMessage.RecipientType.CC)));
		addHeader("Subject", subject);
		// These slots hold the first inline HTML, RTF and plain-text parts, and walk fills them.
		String[] text = new String[3];
		walk(m, text);
		if (text[0] != null) {
			body = text[0];
			bodyType = "text/html";
		} else if (text[1] != null) {
			body = text[1];
			bodyType = "application/rtf";
		} else {
			body = textToHtml(text[2] != null ? text[2] : "");
			bodyType = "text/html";
		}
	}

	/** text[0] html, text[1] rtf, text[2] plain: the first of each body part; other parts are attachments. */
	private void walk(javax.mail.Part p, String[] text) throws Exception {
		// Multipart containers are walked in order, so when there are several candidates the
		// earliest one in the message wins.
		if (p.isMimeType("multipart/*")) {
			Multipart mp = (Multipart) p.getContent();
			for (int i = 0; i < mp.getCount(); i++) {
				walk(mp.getBodyPart(i), text);
			}
			return;
		}
		String name = p.getFileName();
		// A part counts as an attachment if its disposition says so or if it carries a file name,
		// even when the part is text.
		boolean attached = javax.mail.Part.ATTACHMENT.equalsIgnoreCase(p.getDisposition()) || name != null;
		if (!attached && p.isMimeType("text/html") && text[0] == null) {
			text[0] = (String) p.getContent();
		} else if (!attached && (p.isMimeType("text/rtf") || p.isMimeType("application/rtf")) && text[1] == null) {
			// RTF bytes are decoded one char per byte, and RtfMessageWriter re-encodes them the
			// same way.
			text[1] = new String(bytes(p), "ISO-8859-1");
		} else if (!attached && p.isMimeType("text/plain") && text[2] == null) {
			text[2] = (String) p.getContent();
		} else {
			// Later text parts of a kind already found, and parts of every other type, end up here
			// as attachments.
			String type = p.getContentType();
			// Parameters after ';' are dropped, so "Text/Plain; charset=utf-8" becomes
			// "text/plain".
			int semi = type.indexOf(';');
			// Unnamed parts are numbered by position: when two attachments are already listed, the
			// next unnamed one becomes attachment3.
			attachments.add(new MessageSource.Part(name != null ? MimeUtility.decodeText(name) : "attachment" + (attachments.size() + 1),
					(semi >= 0 ? type.substring(0, semi) : type).trim().toLowerCase(), bytes(p)));
		}
	}

	private static byte[] bytes(javax.mail.Part p) throws Exception {
		InputStream in = p.getInputStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[8192];
			for (int n; (n = in.read(b)) > 0;) {
				out.write(b, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static String addresses(Address[] list) {
		if (list == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (Address a : list) {
			// Addresses are joined with "; ", and an InternetAddress uses its Unicode form so that
			// encoded names are shown decoded.
			sb.append(sb.length() > 0 ? "; " : "").append(a instanceof InternetAddress ? ((InternetAddress) a).toUnicodeString() : a.toString());
		}
		return sb.toString();
	}
}
