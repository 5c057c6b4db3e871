/*
 * Exercises the filter framework through several paths: choosing decoder settings by MIME type or
 * file name, encoding page images with ImageWriterRegistry and reading them back with ImageIO,
 * word search over stubbed text boxes, raster row writing, and the base filter classes. The
 * helpers page, write and tiffCompression together build a 60x40 test page, encode it to bytes,
 * and pull the TIFF Compression tag back out of the encoded file. TextPages stands in for a
 * decoder, so Searcher sees fixed words at fixed rectangles on two pages.
 */
package ji.filter;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ji.filter.output.ImageWriterRegistry;
import ji.filter.output.jiImageSaveFailedException;
import ji.filter.search.Search;
import ji.filter.search.SearchContext;
import ji.filter.search.SearchDecoder;
import ji.filter.search.SearchRequest;
import ji.filter.search.Searcher;

public class FilterFrameworkTest {

	@Test
	public void decoderSelectedByType() {
		// The MIME type is matched without regard to case and without the parameter after the
		// semicolon, and a path is matched by its extension, also ignoring case.
		assertEquals("pdf", FilterRegistry.getSettings("Application/PDF; charset=binary").getTypeName());
		assertEquals("pdf", FilterRegistry.getSettings("C:/docs/Report.PDF").getTypeName());
		assertEquals("eml", FilterRegistry.getSettings("message/rfc822").getTypeName());
		assertEquals("msg", FilterRegistry.getSettings("mail.msg").getTypeName());
		assertEquals("office", FilterRegistry.getSettings("application/vnd.openxmlformats-officedocument.presentationml.presentation").getTypeName());
		// image/tiff has no entry, and a longer type that merely starts with a known one is not a
		// match.
		assertNull(FilterRegistry.getSettings("image/tiff"));
		assertNull(FilterRegistry.getSettings("application/pdfx"));
		assertNull(FilterRegistry.createDecoder("text/unknown"));

		// the first decoder of a type that can be created wins: missing and abstract classes are passed over
		FilterRegistry.register(new FilterSettings("t", "java.util.ArrayList", "application/x-h10"));
		FilterRegistry.register(new FilterSettings("t", "java.util.AbstractList", "application/x-h10"));
		FilterRegistry.register(new FilterSettings("t", "no.such.Decoder", "application/x-h10"));
		// getSettings returns the newest entry, so creation starts there: no.such.Decoder cannot
		// be loaded and AbstractList cannot be instantiated, which leaves ArrayList.
		assertTrue(FilterRegistry.createDecoder("application/x-h10") instanceof ArrayList);
		// Settings lookup does not skip entries that fail to create, so it still reports the
		// unloadable class.
		assertEquals("no.such.Decoder", FilterRegistry.getSettings("application/x-h10").getDecoderClass());
	}

	@Test
	public void pageWrittenAndReadBack() throws Exception {
		// Format names are matched ignoring case and a leading dot, and an unknown name gives 0.
		assertEquals(ImageWriterRegistry.TIFF, ImageWriterRegistry.getFormatType("TIFF"));
		assertEquals(ImageWriterRegistry.JPEG, ImageWriterRegistry.getFormatType(".jpg"));
		assertEquals(0, ImageWriterRegistry.getFormatType("bmp"));
		// Type 0 names no writable format, so write must throw rather than leave the stream empty.
		try {
			ImageWriterRegistry.write(page(BufferedImage.TYPE_INT_RGB), 0, null, new ByteArrayOutputStream());
			fail();
		} catch (jiImageSaveFailedException expected) {
		}

		// PNG keeps the red fill exactly; (15,25) lies inside the block filled from (10,20) to
		// (30,30).
		BufferedImage back = ImageIO.read(new ByteArrayInputStream(write(page(BufferedImage.TYPE_INT_ARGB), ImageWriterRegistry.PNG, null)));
		assertEquals(Color.RED.getRGB(), back.getRGB(15, 25));
		back = ImageIO.read(new ByteArrayInputStream(write(page(BufferedImage.TYPE_INT_ARGB), ImageWriterRegistry.JPEG, null)));
		// JPEG is lossy, so the check asks only for a strong red channel and a weak blue one.
		assertTrue((back.getRGB(15, 25) & 0xff0000) > 0xc00000 && (back.getRGB(15, 25) & 0xff) < 0x40);

		Properties jpeg = new Properties();
		jpeg.setProperty("tiffSaveFormat", "jpeg");
		jpeg.setProperty("tiffJPEGWriteQuality", "90");
		jpeg.setProperty("tiffMonoSaveFormat", "g4");
		// With tiffSaveFormat set to jpeg, a colour page gets Compression 7 (JPEG); with no
		// options the colour default is 5 (LZW).
		assertEquals(7, tiffCompression(write(page(BufferedImage.TYPE_INT_RGB), ImageWriterRegistry.TIFF, jpeg)));
		assertEquals(5, tiffCompression(write(page(BufferedImage.TYPE_INT_RGB), ImageWriterRegistry.TIFF, null)));
		// A one-bit page follows tiffMonoSaveFormat instead, so g4 gives Compression 4 (CCITT
		// Group 4) despite the jpeg colour setting.
		byte[] g4 = write(page(BufferedImage.TYPE_BYTE_BINARY), ImageWriterRegistry.TIFF, jpeg);
		assertEquals(4, tiffCompression(g4));
		back = ImageIO.read(new ByteArrayInputStream(g4));
		// Group 4 is lossless, so the width, the black block and the white background all read
		// back exactly.
		assertEquals(60, back.getWidth());
		assertEquals(Color.BLACK.getRGB(), back.getRGB(15, 25));
		assertEquals(Color.WHITE.getRGB(), back.getRGB(50, 5));
	}

	@Test
	public void searchFindsWordsOnTheirPage() {
		// With the first flag false, case is ignored. The phrase matches across two boxes on page
		// 2, and the match text keeps the period of fox.
		Search search = search(new SearchRequest("quick FOX", false, false));
		assertEquals(1, search.getMatches().size());
		Search.Match m = search.getMatches().get(0);
		assertEquals(2, m.page);
		assertEquals("quick fox.", m.text);
		// The bounds hold one rectangle for each matched word box, in word order.
		assertEquals(Arrays.asList(new Rectangle(10, 50, 30, 10), new Rectangle(45, 50, 20, 10)), m.bounds);
		assertTrue(search.isDone());

		// With the first flag true, case must match, so Quick finds nothing.
		assertEquals(0, search(new SearchRequest("Quick", true, false)).getMatches().size());
		assertEquals(1, search(new SearchRequest("quick", true, false)).getMatches().size());
		// With the second flag true, only whole words count: cat matches the word but not the
		// letters inside concatenate, and fox still matches fox. because the period is not treated
		// as part of the word.
		assertEquals(1, search(new SearchRequest("cat", false, true)).getMatches().size());
		// Without whole-word matching, cat is found twice on page 1.
		assertEquals(2, search(new SearchRequest("cat", false, false)).getMatches().size());
		assertEquals(1, search(new SearchRequest("fox", false, true)).getMatches().size());
		// The terms are alternatives, and each matches once as a whole word, both on page 1.
		Search either = search(new SearchRequest(new String[] { "dog", "concatenate" }, false, true));
		assertEquals(2, either.getMatches().size());
		assertEquals(1, either.getMatches().get(0).page);
	}

	/**
	 * Runs a search to completion on the calling thread over TextPages, passing 2, which equals
	 * the number of pages TextPages serves.
	 */
	private static Search search(SearchRequest request) {
		Search search = new Search(request);
		new Searcher(request, search).search(new TextPages(), 2);
		return search;
	}

	/** Page 1: "The cat concatenate dog", page 2: "a quick fox." */
	private static class TextPages implements SearchDecoder {
		/**
		 * Page 1 places its four words 40 apart at y 10. Any other page gets the three page-2
		 * words at x 0, 10 and 45, with the last box 20 wide, so quick fox. spans x 10 to 65.
		 */
		public ArrayList<TextBox> getTextBoxes(int page) {
			String[] words = page == 1 ? new String[] { "The", "cat", "concatenate", "dog" } : new String[] { "a", "quick", "fox." };
			ArrayList<TextBox> boxes = new ArrayList<TextBox>();
			int[] x = { 0, 10, 45 };
			for (int i = 0; i < words.length; i++) {
				boxes.add(new TextBox(words[i], page == 1 ? new Rectangle(i * 40, 10, 30, 10) : new Rectangle(x[i], 50, i == 2 ? 20 : 30, 10)));
			}
			return boxes;
		}

		public void search(SearchRequest request, SearchContext context) {
		}

		public String getText(int x0, int y0, int x1, int y1, int page, boolean lineBreaks) {
			return null;
		}
	}

	/**
	 * Draws a white page with a 20x10 block at (10,20), black on a one-bit page and red otherwise,
	 * so (15,25) falls inside the block and (50,5) on the background.
	 */
	private static BufferedImage page(int type) {
		BufferedImage img = new BufferedImage(60, 40, type);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 60, 40);
		g.setColor(type == BufferedImage.TYPE_BYTE_BINARY ? Color.BLACK : Color.RED);
		g.fillRect(10, 20, 20, 10);
		g.dispose();
		return img;
	}

	private static byte[] write(BufferedImage img, int type, Properties options) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageWriterRegistry.write(img, type, options, out);
		return out.toByteArray();
	}

	/**
	 * Takes the first reader ImageIO offers, walks the native metadata tree for field 259 (the
	 * TIFF Compression tag) and returns its short value, or -1 if the tag is absent.
	 */
	private static int tiffCompression(byte[] tiff) throws Exception {
		ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(tiff));
		ImageReader reader = ImageIO.getImageReaders(in).next();
		reader.setInput(in);
		javax.imageio.metadata.IIOMetadata md = reader.getImageMetadata(0);
		Node root = md.getAsTree(md.getNativeMetadataFormatName());
		NodeList fields = ((Element) root).getElementsByTagName("TIFFField");
		for (int i = 0; i < fields.getLength(); i++) {
			Element f = (Element) fields.item(i);
			if ("259".equals(f.getAttribute("number"))) {
				return Integer.parseInt(((Element) f.getElementsByTagName("TIFFShort").item(0)).getAttribute("value"));
			}
		}
		return -1;
	}

	@Test
	public void rasterWriterRowsAndFlush() throws Exception {
		// A 2x3 page whose rows are written to a PNG at the temp path.
		ji.image.PageBitmap page = new ji.image.PageBitmap();
		page.setWidth(2);
		page.setHeight(3);
		java.io.File f = java.io.File.createTempFile("raster", ".png");
		f.deleteOnExit();
		RasterWriter w = new RasterWriter(page, f.getPath(), false);
		w.setChannels(4, false);
		// one-based rows 2..3 (zero-based row 1), 4 bytes a pixel: pad,R,G,B
		w.writeRows(new byte[] { 0, (byte) 255, 0, 0, 0, 0, 0, (byte) 255 }, 8, 2, 3, 4, true, 0);
		// Written rows are held until flush, and only then does the file receive them.
		assertFalse(w.isFlushed());
		w.flush();
		BufferedImage back = ImageIO.read(f);
		assertEquals(0xff0000, back.getRGB(0, 1) & 0xffffff);
		assertEquals(0x0000ff, back.getRGB(1, 1) & 0xffffff);
		// Row 0 was never written and reads back as black.
		assertEquals(0, back.getRGB(0, 0) & 0xffffff);
		// nothing written since: a second flush leaves output written by others alone
		assertTrue(f.delete());
		w.flush();
		assertFalse(f.exists());
		// 8-bit data is appended in rows padded to 4 bytes
		w.setChannels(3, false);
		byte[] rows = new byte[12];
		rows[4] = (byte) 200;
		w.writeData(rows, 8, 0, 0, true);
		w.flush();
		// The check reads page.image directly; the mask keeps the blue byte of the packed RGB
		// value.
		assertEquals(200, page.image.getRGB(0, 1) & 0xff);
	}

	@Test
	public void filterNamesLeadToEachOther() throws Exception {
		final List<String> calls = new ArrayList<String>();
		BaseFilter f = new BaseFilter() {
			public String getFilterName() {
				return "ext";
			}

			protected ji.image.PageBitmap generateImage(ConversionRequest r) {
				calls.add("generateImage");
				return r.header;
			}

			public int detectFormat(ji.io.DataSource d, String mime, String ext, ji.document.DocumentModel doc, boolean a, String p,
					String o, ji.v1event.EventSink s, boolean save) {
				return 4;
			}
		};
		ji.image.PageBitmap page = new ji.image.PageBitmap();
		// readHeader is expected to go through generateImage, which here returns the request's
		// header page unchanged.
		assertSame(page, f.readHeader(new ConversionRequest(null, null, page, null)));
		// identify is expected to hand back detectFormat's result, which the call list below shows
		// does not involve generateImage.
		assertEquals(4, f.identify(null, "a.x", null, null, false, null, "x", null, false));
		f.setResolution(150);
		assertEquals(150, f.getTargetResolution());
		// A single generateImage call means neither identify nor setResolution generated an image.
		assertEquals(Arrays.asList("generateImage"), calls);
	}

	@Test
	public void pageCompleteUntilCleanedUp() throws Exception {
		AbstractFilter f = new AbstractFilter() {
			public String getFilterName() {
				return "a";
			}

			public ji.image.PageBitmap convert(ConversionRequest r) {
				return r.page;
			}
		};
		ji.image.PageBitmap page = new ji.image.PageBitmap();
		assertFalse(f.isComplete(page, null));
		// preparePage marks the page complete for this filter, and cleanup clears that mark again.
		f.preparePage(page, null);
		assertTrue(f.isComplete(page, null));
		f.cleanup(page);
		assertFalse(f.isComplete(page, null));
	}
}
