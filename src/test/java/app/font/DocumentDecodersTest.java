package app.font;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFTextStripper;
import org.apache.poi.hpsf.ClassID;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sanatech.io.api.StreamDetector;
import com.sanatech.util.api.StatusListener;

import drasarel.j2k.decoder.jiJpeg2000Decoder;
import filter.office.PdfConverter;
import filter.office.ServerVersionChecker;
import ji.document.DocumentModel;
import ji.document.DocumentPart;
import ji.filter.FilterRegistry;
import ji.filter.FilterSettings;
import ji.filter.external.ExternalFilterHost;
import ji.filter.external.ExternalFilterSettings;
import ji.image.PageBitmap;
import ji.io.DataSource;
import ji.io.StreamSource2;
import ji.logging.jiLogger;
import lorvarix.filter.email.HtmlMessageWriter;
import lorvarix.filter.email.MessageSource;
import lorvarix.filter.email.eml.EmlMessageSource;
import lorvarix.filter.email.msg.MsgMessageSource;

/** Office, e-mail, JPEG 2000, external filter and font decoding on files the tests make. */
public class DocumentDecodersTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private DataSource source(byte[] data, String name) throws Exception {
		File f = tmp.newFile(name);
		OutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
		return new DataSource(f.getPath(), false, false, 0, "test");
	}

	@Test
	public void docxIsDetectedLaidOutOverPagesAndItsFirstPageConvertedToPdf() throws Exception {
		XWPFDocument doc = new XWPFDocument();
		for (int i = 1; i <= 120; i++) {
			doc.createParagraph().createRun().setText("Paragraph number " + i + " of the test document.");
		}
		ByteArrayOutputStream docx = new ByteArrayOutputStream();
		doc.write(docx);
		DataSource ds = source(docx.toByteArray(), "t.docx");
		assertEquals(2, new StreamDetector().getStreamType(new StreamSource2(ds)));
		assertEquals(1, new StreamDetector().getStreamType(new ByteArrayInputStream("plain text".getBytes())));

		final List<Integer> paginated = new ArrayList<Integer>();
		final boolean[] ended = new boolean[1];
		ServerVersionChecker renderer = new ServerVersionChecker(new jiLogger() {
			public void log(String s) {
			}

			public void log(String s, Throwable t) {
				fail(s + ": " + t);
			}
		}, new StatusListener() {
			public void docOpenStart() {
			}

			public void docOpenEnd() {
				ended[0] = true;
			}

			public void paginationStart(int p) {
			}

			public void paginationEnd(int p) {
				paginated.add(p);
			}

			public void paginationError(int p, int e) {
			}

			public void renderingStart(int p) {
			}

			public void renderingEnd(int p) {
			}

			public void renderingError(int p, int e) {
			}

			public void pageUpdate(int p) {
			}
		});
		assertEquals(0, renderer.open(new StreamSource2(ds), "openDocx"));
		int pages = renderer.getPageCount();
		assertTrue(ended[0] && pages > 1);
		assertEquals(Integer.valueOf(pages), paginated.get(paginated.size() - 1));
		assertEquals(3, renderer.blockForPage(1));
		assertEquals(1, renderer.blockForPage(pages + 1));

		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		assertNotEquals(-1, new PdfConverter("test", renderer, renderer.document, renderer.pageLayout).convertPage(pdf, 1));
		PDDocument out = PDDocument.load(new ByteArrayInputStream(pdf.toByteArray()));
		try {
			assertEquals(1, out.getNumberOfPages());
			String text = new PDFTextStripper().getText(out).replace(" ", "");
			assertTrue(text, text.contains("Paragraphnumber1of"));
			assertFalse(text.contains("Paragraphnumber120of"));
		} finally {
			out.close();
		}
	}

	private byte[] eml(String subject, String body, String bodyType, boolean attach) throws Exception {
		MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
		m.setFrom(new javax.mail.internet.InternetAddress("alice@example.com"));
		m.setSubject(subject);
		MimeMultipart mp = new MimeMultipart();
		MimeBodyPart b = new MimeBodyPart();
		b.setContent(body, bodyType);
		mp.addBodyPart(b);
		if (attach) {
			MimeBodyPart a = new MimeBodyPart();
			a.setText("attached notes");
			a.setFileName("notes.txt");
			mp.addBodyPart(a);
		}
		m.setContent(mp);
		m.saveChanges();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		m.writeTo(out);
		return out.toByteArray();
	}

	private BufferedImage render(MessageSource src) throws Exception {
		HtmlMessageWriter w = new HtmlMessageWriter(src, null);
		PageBitmap page = new PageBitmap();
		w.setPage(page, 597, 842, 28);
		w.setScale(1);
		DataSource in = src.getInput();
		w.render(in, page, null);
		in.cleanup();
		page.pageNumber = 1;
		w.write(src.getMimeType(), null, page, null, null, new Hashtable());
		return page.image;
	}

	@Test
	public void emlWithHtmlBodyRendersItsHeadersAndOffersItsAttachment() throws Exception {
		EmlMessageSource src = new EmlMessageSource(source(eml("Quarterly figures", "<html><body><p>Hello <b>world</b></p></body></html>",
				"text/html", true), "m.eml"), new DocumentModel("test"), null, null, null);
		assertTrue(src.isValid());
		assertEquals("Quarterly figures", src.getTitle());
		assertEquals("text/html", src.getMimeType());
		assertTrue(src.hasAttachments());
		DocumentPart[] parts = src.getParts(true);
		assertEquals(1, parts.length);
		assertEquals("notes.txt", ((MessageSource.Part) parts[0]).name);
		ByteArrayOutputStream att = new ByteArrayOutputStream();
		src.writePart(parts[0], att);
		assertEquals("attached notes", att.toString("UTF-8"));

		BufferedImage image = render(src);
		assertEquals(597, image.getWidth());
		BufferedImage other = render(new EmlMessageSource(source(eml("Q", "<html><body><p>Hello <b>world</b></p></body></html>", "text/html",
				true), "n.eml"), new DocumentModel("test"), null, null, null));
		// only the subject differs: its header line is drawn
		int differ = 0;
		for (int y = 0; y < 120; y++) {
			for (int x = 0; x < 597; x++) {
				differ += image.getRGB(x, y) != other.getRGB(x, y) ? 1 : 0;
			}
		}
		assertTrue(differ > 0);
		assertFalse(new EmlMessageSource(source("just some text\n".getBytes(), "x.eml"), new DocumentModel("test"), null, null, null).isValid());
	}

	@Test
	public void plainTextBodyIsShownAsEscapedHtml() throws Exception {
		EmlMessageSource src = new EmlMessageSource(source(eml("s", "if a < b & c\nthen", "text/plain", false), "p.eml"), new DocumentModel("test"), null,
				null, null);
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
	public void msgIsReadWithClassIdAndSubject() throws Exception {
		POIFSFileSystem fs = new POIFSFileSystem();
		fs.getRoot().setStorageClsid(new ClassID("{0B0D0200-0000-0000-C000-000000000046}"));
		fs.getRoot().createDocument("__substg1.0_0037001F", new ByteArrayInputStream("Lunch on Friday".getBytes("UTF-16LE")));
		fs.getRoot().createDocument("__substg1.0_1000001F", new ByteArrayInputStream("See you at <noon>".getBytes("UTF-16LE")));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		fs.writeFilesystem(out);
		MsgMessageSource src = new MsgMessageSource(source(out.toByteArray(), "m.msg"), "test");
		assertEquals("0B0D0200-0000-0000-C000-000000000046", src.getClassId());
		assertEquals("Lunch on Friday", src.getTitle());
		assertEquals("text/html", src.getMimeType());
		assertFalse(src.hasAttachments());
	}

	@Test
	public void jpeg2000ImageIsDecodedToItsSizeButInitIsRefusedWhileDisabled() throws Exception {
		BufferedImage img = new BufferedImage(37, 23, BufferedImage.TYPE_3BYTE_BGR);
		img.getGraphics().fillRect(5, 5, 10, 10);
		File f = tmp.newFile("i.jp2");
		assertTrue(ImageIO.write(img, "jpeg2000", f));
		jiJpeg2000Decoder decoder = new jiJpeg2000Decoder();
		PageBitmap page = decoder.decodeImage(new DataSource(f.getPath(), false, false, 0, "test"), null, 1, null);
		assertEquals(37, page.getWidth());
		assertEquals(23, page.getHeight());
		assertEquals(23, page.image.getHeight());
		try {
			decoder.init();
			fail("version class disables the decoder");
		} catch (Exception expected) {
		}
	}

	@Test
	public void externalFilterIsConfiguredByNameAndType() {
		Properties p = new Properties();
		p.setProperty("externalFilters", "cad");
		p.setProperty("externalFilter.cad.decoder", "com.example.CadDecoder");
		p.setProperty("externalFilter.cad.types", "application/x-cad, cad");
		p.setProperty("externalFilter.cad.dpi", "150");
		ExternalFilterSettings.configure(p);
		FilterSettings s = FilterRegistry.getSettings("drawing.CAD");
		assertTrue(s instanceof ExternalFilterHost);
		ExternalFilterHost host = (ExternalFilterHost) s;
		assertEquals("com.example.CadDecoder", host.getDecoderClass());
		assertEquals(150, host.getDpi());
		assertTrue(host.supportsType("application/x-cad; v=2"));
		assertEquals(null, host.getLibraries());
		assertFalse(host.isAvailable());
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
