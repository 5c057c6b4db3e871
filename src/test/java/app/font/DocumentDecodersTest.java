package app.font;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ji.document.DocumentModel;
import ji.io.DataSource;
import lorvarix.filter.email.eml.EmlMessageSource;

/** Font lookup and the e-mail source's plain-text body (the filters: filter.office.DocumentFiltersTest). */
public class DocumentDecodersTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void plainTextBodyIsShownAsEscapedHtml() throws Exception {
		MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
		m.setSubject("s");
		m.setText("if a < b & c\nthen");
		m.saveChanges();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		m.writeTo(out);
		File f = tmp.newFile("p.eml");
		Files.write(f.toPath(), out.toByteArray());
		EmlMessageSource src = new EmlMessageSource(new DataSource(f.getPath(), false, false, 0, "test"), new DocumentModel("test"), null, null, null);
		DataSource in = src.getInput();
		String html = new String(readAll(in), "UTF-8");
		in.cleanup();
		assertEquals("text/html", src.getMimeType());
		assertTrue(html, html.contains("<pre>if a &lt; b &amp; c\nthen</pre>"));
	}

	private static byte[] readAll(DataSource ds) throws Exception {
		byte[] b = new byte[(int) ds.length()];
		ds.seek(0);
		ds.read(b, 0, b.length);
		return b;
	}

	@Test
	public void fontIsFoundByFamily() {
		String[] names = new String[3];
		fontTable = parseFontSpecs(new String[] { "title:1:arial:84:true", "code:2:courier new:36", "body:3:times new roman" }, names);
		assertEquals("code", names[1]);
		FontSpec f = FontDefaults.findFont(null, "test", "Courier New", false, fontTable);
		assertEquals("courier new", f.family);
		assertEquals(36, f.size);
		assertEquals(84, FontDefaults.findFont(null, "test", "Times New Roman", false, fontTable).size);
	}

	private static FontSpec[] fontTable;

	private static FontSpec[] parseFontSpecs(String[] specs, String[] names) {
		FontSpec[] t = FontDefaults.parseFontSpecs(specs, names);
		FontDefaults.fontTable = t;
		return t;
	}
}
