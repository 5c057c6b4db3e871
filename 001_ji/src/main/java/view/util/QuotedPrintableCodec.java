/*
 * Turns quoted-printable text into a string: JavaMail's MimeUtility decodes the ASCII bytes, the
 * loop gathers the decoded bytes, and they are read as UTF-8.
 */
package view.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.internet.MimeUtility;

public class QuotedPrintableCodec {

	/** Decodes quoted-printable text ("caf=C3=A9") whose bytes are UTF-8. */
	public static String decode(String text) throws IOException {
		try {
			InputStream in = MimeUtility.decode(new ByteArrayInputStream(text.getBytes("US-ASCII")), "quoted-printable");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int b; (b = in.read()) != -1;)
				out.write(b);
			return out.toString("UTF-8");
		} catch (MessagingException e) {
			// A MessagingException from the decoder leaves as an IOException, so callers catch one
			// type.
			throw new IOException(e.toString());
		}
	}
}
