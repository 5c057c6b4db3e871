package ji.document;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ji.annotate.Annotation;
import ji.document.flags.FlagDefinition;
import ji.image.ImageProcessor;
import ji.image.PageBitmap;

public class DocumentEngineTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String INI = "[RECTANGLE]\nPAGE = 2\nX = 50\nY = 40\nWIDTH = 100\nHEIGHT = 60\nFILLED = 1\nCOLOR = 255, 0, 0\n"
			+ "[TEXT]\nPAGE=2\nX=200\nY=150\nWIDTH=150\nHEIGHT=50\nFONTSIZE=40\nCOLOR=#0000FF\nTEXT=00480049\n";

	private File twoPageTiff() throws Exception {
		File f = tmp.newFile("doc.tif");
		ImageWriter w = ImageIO.getImageWritersByFormatName("tiff").next();
		ImageOutputStream ios = ImageIO.createImageOutputStream(f);
		w.setOutput(ios);
		w.prepareWriteSequence(null);
		for (int i = 0; i < 2; i++) {
			BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_BYTE_GRAY);
			img.getGraphics().fillRect(0, 0, 400, 300);
			w.writeToSequence(new IIOImage(img, null, null), null);
		}
		w.endWriteSequence();
		ios.close();
		return f;
	}

	private static BufferedImage[] readTiff(File f) throws Exception {
		ImageInputStream iis = ImageIO.createImageInputStream(f);
		ImageReader r = ImageIO.getImageReaders(iis).next();
		r.setInput(iis);
		BufferedImage[] pages = new BufferedImage[r.getNumImages(true)];
		for (int i = 0; i < pages.length; i++) {
			pages[i] = r.read(i);
		}
		iis.close();
		return pages;
	}

	private static boolean anyPixel(BufferedImage img, int x0, int y0, int x1, int y1, Color c) {
		for (int y = y0; y < y1; y++) {
			for (int x = x0; x < x1; x++) {
				if ((img.getRGB(x, y) & 0xffffff) == (c.getRGB() & 0xffffff)) {
					return true;
				}
			}
		}
		return false;
	}

	private List burnAll(DocumentModel doc, ImageProcessor ip, double zoom) {
		Vector out = new Vector();
		for (int p = 1; p <= doc.getNumPages(); p++) {
			out.add(ip.render(doc.getPageBitmap(p), doc.getAnnotations().getForPage(p), zoom, 0, doc.isSet(DocumentFlags.BURN_COLOR)));
		}
		return out;
	}

	@Test
	public void annotationsBurntIntoPageTwoOfTiff() throws Exception {
		DocumentModel doc = new DocumentModel("t-burn");
		doc.getConfig().setFlag(DocumentFlags.BURN_COLOR, true);
		doc.setAnnotationFile("V!RF" + INI);
		doc.openFile(twoPageTiff().getPath(), 2);
		assertNull(doc.getOpenError());
		assertEquals(2, doc.getNumPages());
		assertEquals(2, doc.getPage());
		assertEquals(2, doc.getAnnotations().getCount());
		ImageProcessor ip = new ImageProcessor(null);
		File out = ip.write(burnAll(doc, ip, 1), tmp.newFile("out.tif"), "tif", null);
		BufferedImage[] pages = readTiff(out);
		assertEquals(2, pages.length);
		assertFalse(anyPixel(pages[0], 0, 0, 400, 300, Color.red) || anyPixel(pages[0], 0, 0, 400, 300, Color.blue));
		assertEquals(Color.red.getRGB(), pages[1].getRGB(51, 41));
		assertEquals(Color.red.getRGB(), pages[1].getRGB(148, 98));
		assertEquals(Color.white.getRGB(), pages[1].getRGB(48, 38));
		assertEquals(Color.white.getRGB(), pages[1].getRGB(152, 102));
		assertTrue(anyPixel(pages[1], 200, 150, 350, 200, Color.blue));
		assertFalse(anyPixel(pages[1], 0, 200, 400, 300, Color.blue) || anyPixel(pages[1], 0, 0, 200, 150, Color.blue));
		// zoomed twice: the rectangle moves with the page
		BufferedImage zoomed = (BufferedImage) burnAll(doc, ip, 2).get(1);
		assertEquals(800, zoomed.getWidth());
		assertEquals(Color.red.getRGB(), zoomed.getRGB(110, 90));
		assertEquals(Color.white.getRGB(), zoomed.getRGB(95, 75));
		// without BURN_COLOR a grey page is burnt grey, a black and white one black and white (G4)
		doc.getConfig().setFlag(DocumentFlags.BURN_COLOR, false);
		int grey = ((BufferedImage) burnAll(doc, ip, 1).get(1)).getRGB(100, 70);
		assertTrue(grey != Color.white.getRGB() && (grey & 0xff) == ((grey >> 16) & 0xff));
		PageBitmap page2 = doc.getPageBitmap(2);
		BufferedImage bw = new BufferedImage(400, 300, BufferedImage.TYPE_BYTE_BINARY);
		bw.getGraphics().fillRect(0, 0, 400, 300);
		page2.image = bw;
		java.util.Properties g4 = new java.util.Properties();
		g4.setProperty("tiffMonoSaveFormat", "g4");
		BufferedImage burnt = readTiff(ip.write(burnAll(doc, ip, 1).subList(1, 2), tmp.newFile("bw.tif"), "tif", g4))[0];
		assertEquals(1, burnt.getColorModel().getPixelSize());
		assertEquals(Color.black.getRGB(), burnt.getRGB(100, 70));
		assertEquals(Color.white.getRGB(), burnt.getRGB(40, 30));
	}

	@Test
	public void modelRules() throws Exception {
		DocumentModel doc = new DocumentModel("t-model");
		File f = twoPageTiff();
		final int[] opened = new int[1];
		doc.register(new ji.v1event.PageListener() {
			public void pageChanged(ji.v1event.PageEvent e) {
				opened[0] = e.getType() == 11 ? e.getValue() : -1;
			}
		});
		doc.openFiles(new String[] { f.getPath(), f.getPath() }, 3);
		assertEquals(4, doc.getNumPages());
		assertEquals(4, opened[0]);
		assertEquals(3, doc.getPage());
		PageBitmap p4 = doc.getPageBitmap(4);
		assertEquals(2, p4.actualPage);
		assertEquals(PageBitmap.TYPE_TIFF, p4.getFileType());
		java.util.zip.CRC32 crc = new java.util.zip.CRC32();
		crc.update(java.nio.file.Files.readAllBytes(f.toPath()));
		assertEquals(crc.getValue(), p4.checksum);
		doc.setPage(5);
		doc.setPage(0);
		assertEquals(3, doc.getPage());
		doc.setPageSelected(2, true);
		assertTrue(doc.isPageSelected(2));
		assertFalse(doc.isPageSelected(3));
		doc.clearPageSelection();
		assertFalse(doc.isPageSelected(2));

		String[] lines = (INI + "[LINE]\nPAGE=1\nX=1\nY=1\n[REMOVE]\nPAGE=2\n[HIGHLIGHT]\nPAGE=2\nX=5\nY=5\n[EMPTY]\n[LINE]\nPAGE=2\nX=0\nY=0\n").split("\n");
		Annotation all = (Annotation) doc.createAnnotations(lines, -1, null);
		assertEquals(Arrays.asList("LINE", "HIGHLIGHT"), Arrays.asList(all.get(0).getType(), all.get(1).getType()));
		Annotation page2 = (Annotation) doc.createAnnotations(INI.split("\n"), 2, null);
		assertEquals(2, page2.getCount());
		assertEquals(0, ((Annotation) doc.createAnnotations(INI.split("\n"), 1, null)).getCount());
		assertEquals("HI", page2.get(1).getText());
		page2.get(0).setImagePage(1);
		assertEquals(1, page2.getForPage(1).size());
		assertEquals(1, page2.getForPage(2).size());
		assertFalse(new ji.annotate.AnnotationItem("CIRCLE", page2.get(0).getType() == null ? null : new Hashtable()).isValid());

		doc.setString("pdfOpenPassword", "a", true);
		doc.setString("session", "b", false);
		doc.closeDocument();
		assertTrue(doc.hasProperty("pdfOpenPassword") && !doc.hasProperty("session"));
		doc.openFile(new File(tmp.getRoot(), "missing.tif").getPath(), 1);
		assertFalse(doc.isOpened());
		assertNotNull(doc.getOpenError());
		assertNull(doc.getPageBitmap());
	}

	@Test
	public void flagRules() throws Exception {
		DocumentModel doc = new DocumentModel("t-flags");
		DocumentFlags flags = doc.getConfig();
		assertSame(flags, DocumentFlags.get("t-flags"));
		assertFalse(flags.isSet(DocumentFlags.BURN_COLOR));
		assertTrue(flags.isSet(DocumentFlags.TEXT_SEARCH));
		Hashtable config = new Hashtable();
		config.put("BURNCOLOR", "yes");
		config.put("openTimeout", "x");
		flags.setConfig(config);
		assertTrue(DocumentFlags.isSet("t-flags", DocumentFlags.BURN_COLOR));
		assertEquals(30, flags.getInt(DocumentFlags.OPEN_TIMEOUT));
		flags.setFlag(DocumentFlags.BURN_COLOR, false);
		assertFalse(flags.isSet(DocumentFlags.BURN_COLOR));
		flags.setValue(DocumentFlags.BURN_COLOR, null);
		assertTrue(flags.isSet(DocumentFlags.BURN_COLOR));
		flags.addParameterSource(new startji.util.ProgressListener() {
			public String getParameterWithDefault(String name, String def) {
				return name.equals("burnColor") ? "false" : def;
			}
		});
		assertFalse(flags.isSet(DocumentFlags.BURN_COLOR));
		flags.setFlag(DocumentFlags.MULTI_PDF_BURN, true);
		java.io.ByteArrayOutputStream spec = new java.io.ByteArrayOutputStream();
		flags.write(spec, "UTF-8", null, "p<1>");
		assertTrue(spec.toString().startsWith("<" + DocumentFlags.getTagName() + " policy=\"p&lt;1>\">"));
		assertTrue(spec.toString().contains("<parameter name=\"multiPdfBurn\" value=\"true\"/>"));
		flags.resetConfig(null);
		assertFalse(flags.isSet(DocumentFlags.MULTI_PDF_BURN) || flags.isSet(DocumentFlags.BURN_COLOR));
		assertEquals("UTF-8", DocumentFlags.findProperty("ANNOTATIONencoding").getValue(flags));
		assertNull(DocumentFlags.findProperty("noSuchFlag"));
		assertEquals(7, new FlagDefinition("n", "7").toInt("bad"));
		assertTrue(DocumentFlags.isSet("t-unregistered", DocumentFlags.TEXT_SEARCH));
		// view.util.FlagUtils reads and writes the same store
		view.util.FlagUtils.setFlag(DocumentFlags.BURN_COLOR, true, "t-flags");
		assertTrue(doc.isSet(DocumentFlags.BURN_COLOR));
		assertTrue(view.util.FlagUtils.isEnabled(DocumentFlags.TEXT_SEARCH, "t-unregistered"));
		DocumentFlags.unregister("t-flags");
		assertNull(DocumentFlags.get("t-flags"));
	}

	/** A two-page decoder: page n has its top 20 rows red and the rest blue (n = 1) or green, drawn in two bands. */
	public static class StripeFilter extends ji.filter.BaseFilter {
		public String getFilterName() {
			return "stripe";
		}

		public int detectFormat(ji.io.DataSource data, String mimeType, String extension, DocumentModel document, boolean autoPassword,
				String password, String outputPath, ji.v1event.EventSink sink, boolean save) {
			return 4;
		}

		public PageBitmap readHeader(ji.filter.ConversionRequest req) {
			PageBitmap pb = req.header;
			pb.setWidth(60);
			pb.setHeight(40);
			pb.setPageCount(2);
			return pb;
		}

		public void decodePage(ji.filter.ConversionRequest req) throws Exception {
			BufferedImage band = new BufferedImage(60, 20, BufferedImage.TYPE_INT_RGB);
			req.renderer.initialize(4, false);
			ji.image.BandRenderer br = new ji.image.BandRenderer("t", req.document, req.header, null, band.getSource(), 0, 0, 60, 20, 0, req.renderer, 1);
			Color[] colors = { Color.red, req.pageNumber == 1 ? Color.blue : Color.green };
			for (int i = 0; i < 2; i++) {
				java.awt.Graphics g = band.getGraphics();
				g.setColor(colors[i]);
				g.fillRect(0, 0, 60, 20);
				br.beginBand();
				assertTrue(br.processBand(0, true));
				br.writeBand(0, 20);
			}
			assertTrue(br.hasColor());
			req.renderer.finish();
		}
	}

	@Test
	public void decoderPagesRenderedThroughRegistry() throws Exception {
		ji.filter.FilterRegistry.register(new ji.filter.FilterSettings("stripe", StripeFilter.class.getName(), "stripe"));
		File f = tmp.newFile("doc.stripe");
		java.nio.file.Files.write(f.toPath(), "not an image".getBytes());
		DocumentModel doc = new DocumentModel("t-dec");
		doc.openFiles(new String[] { f.getPath(), twoPageTiff().getPath() }, 2);
		assertNull(doc.getOpenError());
		assertEquals(4, doc.getNumPages());
		assertEquals("stripe", doc.filterSettings.getTypeName());
		BufferedImage p2 = doc.getPageBitmap(2).image;
		assertEquals(Color.red.getRGB(), p2.getRGB(30, 19));
		assertEquals(Color.green.getRGB(), p2.getRGB(30, 20));
		assertEquals(Color.blue.getRGB(), doc.getPageBitmap(1).image.getRGB(5, 39));
		assertEquals(3, doc.getPageBitmap(3).pageNumber);
		assertEquals(1, doc.getPageSpecs()[2].pageNumber);
		DocumentFlags.unregister("t-dec");
	}
}
