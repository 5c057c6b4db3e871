package filter.office;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.util.PDFTextStripper;
import org.apache.poi.hpsf.ClassID;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import drasarel.j2k.decoder.jiJpeg2000Decoder;
import ji.document.DocumentFlags;
import ji.document.DocumentModel;
import ji.document.DocumentPart;
import ji.filter.ConversionRequest;
import ji.filter.FilterRegistry;
import ji.filter.FilterSettings;
import ji.filter.email.MsgFilter;
import ji.filter.email.Rfc822Filter;
import ji.filter.external.ExternalFilterSettings;
import ji.image.PageBitmap;
import ji.io.DataSource;
import ji.io.LicenseSession;
import ji.v1event.EventSink;
import lorvarix.filter.email.MessageSource;
import lorvarix.filter.email.eml.EmlMessageSource;
import sun.reflect.ReflectionFactory;
import view.toolkit.BaseToolkit;
import view.toolkit.ViewerToolkit;
import view.util.FlagUtils;

/** The office, e-mail, JPEG 2000 and external filters as the registry and the document model run them. */
public class DocumentFiltersTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File file(String name, byte[] data) throws Exception {
		File f = tmp.newFile(name);
		Files.write(f.toPath(), data);
		return f;
	}

	private static DataSource source(File f) throws Exception {
		return new DataSource(f.getPath(), false, false, 0, "test");
	}

	/**
	 * A toolkit as the streamer's pool entry makes it, behind the refusing licence check of
	 * ViewerToolkit's constructor: BaseToolkit's constructor, then the lines that follow the check.
	 */
	static ViewerToolkit toolkit(String id) throws Exception {
		ViewerToolkit t = (ViewerToolkit) ReflectionFactory.getReflectionFactory().newConstructorForSerialization(ViewerToolkit.class,
				BaseToolkit.class.getConstructor(LicenseSession.class, String.class, String.class, Object.class, String.class))
				.newInstance(null, null, null, null, id);
		t.setFlag(DocumentFlags.ENABLE_CACHE, true);
		t.setFlagValue(DocumentFlags.PAGE_BUFFER_SIZE, 5);
		t.setFlag(DocumentFlags.ENABLE_LOGGING, true);
		FlagUtils.setFlag(DocumentFlags.STRICT_MODE, true, id);
		return t;
	}

	/** The office filter with the result of its library check stepped over (the check itself runs). */
	public static class BehindLibraryCheck extends OfficeDocumentFilter {
		@Override
		protected String installLibrary(DocumentModel document, EventSink sink, String context) throws Exception {
			super.installLibrary(document, sink, context);
			return null;
		}
	}

	@Test
	public void docxBehindTheLibraryCheckIsDrawnAndConvertedToPdfWithTheFontFileSystemBelbeTiaFinds() throws Exception {
		XWPFDocument docx = new XWPFDocument();
		for (int i = 1; i <= 120; i++) {
			docx.createParagraph().createRun().setText("Paragraph number " + i + " of the test document.");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		docx.write(out);
		File f = file("t.docx", out.toByteArray());
		try {
			toolkit("docx").addEntry(f.getPath(), null, true);
			fail("the office library is refused");
		} catch (Exception refused) {
		}

		// behind the library check: the streamer's cache file, given with its type
		FilterRegistry.register(new FilterSettings("office", BehindLibraryCheck.class.getName(), "application/x-office-behind"));
		ViewerToolkit t = toolkit("docx");
		t.addEntry(file("cached", out.toByteArray()).getPath(), "application/x-office-behind", true);
		PageBitmap header = t.getPageBitmap(1);
		int dark = 0;
		for (int y = 0; y < header.image.getHeight(); y++) {
			for (int x = 0; x < header.image.getWidth(); x++) {
				dark += (header.image.getRGB(x, y) & 0xff) < 128 ? 1 : 0;
			}
		}
		assertTrue(dark > 0);

		BehindLibraryCheck filter = new BehindLibraryCheck();
		filter.setContext("test");
		PageBitmap pb = new PageBitmap();
		pb.fileName = f.getPath();
		pb.pageNumber = 1;
		DocumentModel doc = new DocumentModel("test");
		header = filter.readHeader(new ConversionRequest(doc, source(f), pb, null));
		File pdf = new File(tmp.getRoot(), "p1.pdf");
		filter.convertTo(pdf.getPath(), 1, "pdf", false);
		String serif = filter.decoder.belbeTia.getExactFontPath("Serif", false, false, null);
		PDDocument p = PDDocument.load(pdf);
		try {
			assertEquals(1, p.getNumberOfPages());
			String text = new PDFTextStripper().getText(p).replace(" ", "");
			assertTrue(text, text.contains("Paragraphnumber1of"));
			assertFalse(text.contains("Paragraphnumber120of"));
			PDFont font = (PDFont) ((PDPage) p.getDocumentCatalog().getAllPages().get(0)).findResources().getFonts().values().iterator().next();
			assertEquals(font.getBaseFont(), Font.createFont(Font.TRUETYPE_FONT, new File(serif)).getPSName(), font.getBaseFont().substring(7));
		} finally {
			p.close();
		}
		try {
			filter.convertTo(pdf.getPath(), 1, "docx", false);
			fail("only pdf is a target");
		} catch (java.io.IOException expected) {
		}
		filter.close(header, doc);
	}

	private File eml(String name, String subject) throws Exception {
		MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
		m.setFrom(new InternetAddress("alice@example.com"));
		m.setSubject(subject);
		MimeMultipart mp = new MimeMultipart();
		MimeBodyPart b = new MimeBodyPart();
		b.setContent("<html><body><p>Hello <b>world</b></p></body></html>", "text/html");
		mp.addBodyPart(b);
		MimeBodyPart a = new MimeBodyPart();
		a.setText("attached notes");
		a.setFileName("notes.txt");
		mp.addBodyPart(a);
		m.setContent(mp);
		m.saveChanges();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		m.writeTo(out);
		return file(name, out.toByteArray());
	}

	private static BufferedImage firstPage(File f) {
		DocumentModel doc = new DocumentModel("test");
		doc.open(f.getPath());
		assertNull(doc.getOpenError());
		return doc.getPageBitmap(1).image;
	}

	@Test
	public void emlWithHtmlBodyIsRenderedWithItsSubjectAndOffersItsAttachment() throws Exception {
		File f = eml("m.eml", "Quarterly figures");
		BufferedImage image = firstPage(f), other = firstPage(eml("n.eml", "Q"));
		// only the subject differs: its header line is drawn
		int differ = 0;
		for (int y = 0; y < image.getHeight() / 8; y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				differ += image.getRGB(x, y) != other.getRGB(x, y) ? 1 : 0;
			}
		}
		assertTrue(differ > 0);

		Rfc822Filter filter = (Rfc822Filter) FilterRegistry.createDecoder(f.getPath());
		filter.setContext("test");
		DocumentModel doc = new DocumentModel("test");
		assertTrue(filter.detectFormat(source(f), "message/rfc822", "eml", doc, false, null, null, null, false) > 0);
		assertEquals("Quarterly figures", filter.getTitle());
		assertTrue(filter.hasAttachments());
		DocumentPart[] parts = filter.getAttachments();
		assertEquals("notes.txt", ((MessageSource.Part) parts[0]).name);
		ByteArrayOutputStream att = new ByteArrayOutputStream();
		filter.extractPart(parts[0], att);
		assertEquals("attached notes", att.toString("UTF-8"));
		File text = file("x.eml", "just some text\n".getBytes());
		assertEquals(0, filter.detectFormat(source(text), "message/rfc822", "eml", doc, false, null, null, null, false));
		try {
			toolkit("eml").addEntry(text.getPath(), null, true);
			fail("a text file named .eml is refused");
		} catch (Exception refused) {
			assertEquals("Unsupported file format: " + text.getPath(), refused.getMessage());
		}
	}

	/** A plain-text body is kept letter for letter, accented letters across the wrapper's buffer included. */
	@Test
	public void emlWithPlainTextBodyKeepsItsAccentedLetters() throws Exception {
		MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
		m.setFrom(new InternetAddress("alice@example.com"));
		m.setSubject("Menu");
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 40; i++) {
			text.append("Le caf\u00e9 \u00e9tait tr\u00e8s bon. ");
		}
		m.setText(text.toString().trim(), "UTF-8");
		m.saveChanges();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		m.writeTo(out);
		DataSource body = new EmlMessageSource(source(file("p.eml", out.toByteArray())), new DocumentModel("test"), null, null, null).getInput();
		ByteArrayOutputStream html = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = body.read(b, 0, b.length)) > 0;) {
			html.write(b, 0, n);
		}
		body.close();
		String shown = html.toString("UTF-8").replace("\n", "");
		assertTrue(shown, shown.contains(text.toString().trim()));
	}

	@Test
	public void msgIsRecognisedByItsClassIdAndRendered() throws Exception {
		POIFSFileSystem fs = new POIFSFileSystem();
		fs.getRoot().setStorageClsid(new ClassID("{0B0D0200-0000-0000-C000-000000000046}"));
		fs.getRoot().createDocument("__substg1.0_0037001F", new ByteArrayInputStream("Lunch on Friday".getBytes("UTF-16LE")));
		fs.getRoot().createDocument("__substg1.0_1000001F", new ByteArrayInputStream("See you at <noon>".getBytes("UTF-16LE")));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		fs.writeFilesystem(out);
		File f = file("m.msg", out.toByteArray());
		MsgFilter filter = (MsgFilter) FilterRegistry.createDecoder(f.getPath());
		filter.setContext("test");
		assertEquals(4, filter.detectFormat(source(f), "application/vnd.ms-outlook", "msg", new DocumentModel("test"), false, null, null, null,
				false));
		assertEquals("Lunch on Friday", filter.getTitle());
		assertFalse(filter.hasAttachments());
		assertTrue(firstPage(f).getWidth() > 0);
	}

	@Test
	public void jpeg2000ImageIsDecodedToItsSizeButInitIsRefusedWhileDisabled() throws Exception {
		BufferedImage img = new BufferedImage(37, 23, BufferedImage.TYPE_3BYTE_BGR);
		img.getGraphics().fillRect(5, 5, 10, 10);
		File f = tmp.newFile("i.jp2");
		assertTrue(ImageIO.write(img, "jpeg2000", f));
		jiJpeg2000Decoder decoder = (jiJpeg2000Decoder) FilterRegistry.createDecoder(f.getPath());
		PageBitmap page = decoder.decodeImage(source(f), null, 1, null);
		assertEquals(37, page.getWidth());
		assertEquals(23, page.image.getHeight());
		try {
			decoder.init();
			fail("version class disables the decoder");
		} catch (Exception expected) {
		}
	}

	/** The README's example decoder. */
	public static class CadDecoder implements ji.filter.Decoder {
		public void initialize(ji.filter.FilterContext context) {
		}

		public int detect(DataSource data) {
			return 4;
		}

		public boolean open(String fileName, DataSource data) {
			return true;
		}

		public int getPageCount() {
			return 1;
		}

		public int getPageWidth(int page) {
			return 612;
		}

		public int getPageHeight(int page) {
			return 792;
		}

		public int getRotation(int page) {
			return 0;
		}

		public Object getDocumentInfo() {
			return null;
		}

		public Object getDocumentType() {
			return "cad";
		}

		public Object getLayout() {
			return null;
		}

		public void preparePage(int page, float zoom) {
		}

		public void renderPage(java.awt.Graphics2D g, int page, float zoom, java.awt.Rectangle clip) {
			g.scale(zoom, zoom);
			g.setColor(Color.black);
			g.fillRect(72, 72, 468, 648);
		}

		public void endRender() {
		}

		public void close() {
		}
	}

	@Test
	public void externalDecoderDrawsAtItsConfiguredDpiAndInBandsAsInOne() throws Exception {
		Properties p = new Properties();
		p.setProperty("externalFilters", "cad, cadb");
		for (String n : new String[] { "cad", "cadb" }) {
			p.setProperty("externalFilter." + n + ".decoder", CadDecoder.class.getName());
			p.setProperty("externalFilter." + n + ".types", n);
			p.setProperty("externalFilter." + n + ".dpi", "150");
		}
		p.setProperty("externalFilter.cadb.memoryLimit", "1000000");
		ExternalFilterSettings.configure(p);
		ViewerToolkit t = toolkit("cad");
		t.addEntry(file("d.cad", "drawing".getBytes()).getPath(), null, true);
		t.addEntry(file("d.cadb", "drawing".getBytes()).getPath(), null, true);
		BufferedImage one = t.getPageBitmap(1).image, bands = t.getPageBitmap(2).image;
		// 612 x 792 points at 150 dpi, the frame inset by an inch; the second drawn in 9 bands
		assertEquals(1275, one.getWidth());
		assertEquals(1650, one.getHeight());
		assertEquals(Color.white.getRGB(), one.getRGB(140, 140));
		assertEquals(Color.black.getRGB(), one.getRGB(160, 160));
		assertEquals(1650, bands.getHeight());
		for (int y = 0; y < 1650; y++) {
			assertArrayEquals("row " + y, one.getRGB(0, y, 1275, 1, null, 0, 1275), bands.getRGB(0, y, 1275, 1, null, 0, 1275));
		}
	}
}
