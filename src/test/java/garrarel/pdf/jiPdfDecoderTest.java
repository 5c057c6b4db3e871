package garrarel.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ji.document.DocumentFlags;
import ji.document.DocumentModel;
import ji.filter.search.SearchCallbacks;
import ji.filter.search.SearchRequest;
import ji.image.PageBitmap;

/**
 * jiPdfDecoder on the stand-in of the PDF library: its library load and version check pass with no
 * native code (no licence is asked on this path); pages through the toolkit's document model (the
 * registry's decoder for application/pdf), search through the decoder.
 */
public class jiPdfDecoderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Page n says texts[n-1] at (72n, 600 - 100n) in 24 point Helvetica. */
	private String makePdf(String name, String[] texts, String userPassword) throws Exception {
		PDDocument doc = new PDDocument();
		for (int n = 1; n <= texts.length; n++) {
			PDPage page = new PDPage();
			doc.addPage(page);
			PDPageContentStream cs = new PDPageContentStream(doc, page);
			cs.beginText();
			cs.setFont(PDType1Font.HELVETICA, 24);
			cs.moveTextPositionByAmount(72 * n, 600 - 100 * n);
			cs.drawString(texts[n - 1]);
			cs.endText();
			cs.close();
		}
		if (userPassword != null) {
			doc.protect(new StandardProtectionPolicy("owner", userPassword, new AccessPermission()));
		}
		File f = tmp.newFile(name);
		doc.save(f);
		doc.close();
		return f.getPath();
	}

	private DocumentModel model(String log, final int dpi) {
		return new DocumentModel(log) {
			{
				resolution = dpi;
			}
		};
	}

	@Test
	public void toolkitRendersPageTwoAt100DpiWithItsText() throws Exception {
		DocumentModel doc = model("pdfRender", 100);
		doc.openFiles(new String[] { makePdf("three.pdf", new String[] { "alpha one", "beta two", "gamma three" }, null) }, 1);
		assertNull(doc.getOpenError(), doc.getOpenError());
		PageBitmap page = doc.getPageBitmap(2);
		assertEquals(2, page.actualPage);
		assertEquals(3, page.getPageCount());
		BufferedImage img = page.image;
		assertEquals(850, img.getWidth());
		assertEquals(1100, img.getHeight());
		int minX = img.getWidth(), maxX = -1, minY = img.getHeight(), maxY = -1;
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				if ((img.getRGB(x, y) & 0xff) < 128) {
					minX = Math.min(minX, x);
					maxX = Math.max(maxX, x);
					minY = Math.min(minY, y);
					maxY = Math.max(maxY, y);
				}
			}
		}
		// "beta two" starts at x 144 pt with its baseline at y 400 pt: 200 px, and 544 px down
		double textWidth = PDType1Font.HELVETICA.getStringWidth("beta two") / 1000 * 24 * 100 / 72;
		assertTrue("left " + minX, Math.abs(minX - 200) <= 4);
		assertTrue("right " + maxX, Math.abs(maxX - (200 + textWidth)) <= 6);
		assertTrue("baseline " + maxY, Math.abs(maxY - 544) <= 3);
		assertTrue("top " + minY, minY > 544 - 30 && minY < 544 - 15);
	}

	@Test
	public void passwordProtectedPdfOpensWithItsPasswordOnly() throws Exception {
		String path = makePdf("locked.pdf", new String[] { "hidden words" }, "secret");
		DocumentModel without = model("pdfNoPassword", 72);
		without.openFiles(new String[] { path }, 1);
		assertNotNull(without.getOpenError());

		DocumentModel with = model("pdfPassword", 72);
		with.getConfig().setFlag(DocumentFlags.USE_STORED_PASSWORD, true);
		with.setString("pdfOpenPassword", "secret", true);
		with.openFiles(new String[] { path }, 1);
		assertNull(with.getOpenError(), with.getOpenError());
		assertEquals(612, with.getPageBitmap(1).image.getWidth());
	}

	/** Searches the decoder's document for the phrase; each match as { page, bounds, text, resolution }. */
	private static Vector<Object[]> search(jiPdfDecoder dec, PageBitmap header, String log, String phrase) throws Exception {
		final Vector<Object[]> matches = new Vector<Object[]>();
		final boolean[] done = { false };
		dec.searchDocument(new SearchRequest(phrase, false, true), new SearchCallbacks() {
			public void addMatch(int page, Vector bounds, String text, SearchRequest request, int count, double resolution) {
				matches.add(new Object[] { page, bounds, text, resolution });
			}

			public boolean isCancelled(SearchRequest request) {
				return false;
			}

			public void notifyProgress(SearchRequest request) {
			}

			public void setProgress(double percent, SearchRequest request) {
			}

			public void pageDone(SearchRequest request, double percent, int page, boolean hasMatch) {
			}

			public void searchDone(SearchRequest request, int threadNo, int state) {
				done[0] = true;
			}
		}, header, log, -1);
		dec.closeDocumentAndTerminate();
		assertTrue(done[0]);
		return matches;
	}

	@Test
	public void searchFindsTheWordsPageAndPosition() throws Exception {
		String log = "pdfSearch";
		DocumentModel doc = model(log, 72);
		jiPdfDecoder dec = new jiPdfDecoder();
		dec.setSource(log, doc);
		PageBitmap header = new PageBitmap();
		header.fileName = makePdf("find.pdf", new String[] { "alpha one", "beta two", "gamma needle here" }, null);
		Vector<Object[]> matches = search(dec, header, log, "needle here");
		assertEquals(1, matches.size());
		Object[] m = matches.get(0);
		assertEquals(3, m[0]);
		assertEquals("needle here", m[2]);
		// one rectangle from the left of "needle" (x 216 pt + "gamma ") to the right of "here",
		// bottom 300 pt; right and top edges are kept in width and height
		Rectangle r = (Rectangle) ((Vector) m[1]).get(0);
		float x = 216 + PDType1Font.HELVETICA.getStringWidth("gamma ") / 1000 * 24;
		float right = 216 + PDType1Font.HELVETICA.getStringWidth("gamma needle here") / 1000 * 24;
		assertEquals(Math.round(x), r.x, 1);
		assertEquals(Math.round(right), r.width, 1);
		assertTrue("y " + r.y + ".." + r.height, r.y <= 300 && r.y > 290 && r.height > 310 && r.height < 330);
		// "needle there" fails on its second word; the search goes on from "there", not past the second "needle"
		dec = new jiPdfDecoder();
		dec.setSource(log, doc);
		header.fileName = makePdf("again.pdf", new String[] { "needle there needle here" }, null);
		matches = search(dec, header, log, "needle here");
		assertEquals(1, matches.size());
		assertEquals("needle here", matches.get(0)[2]);
	}
}
