package garrarel.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.peldevo.dli.*;
import com.peldevo.dli.support.ASAtom;
import com.peldevo.dli.support.ASFileSys;

/**
 * The PDF library as jiPdfDecoder drives it once its libraries are loaded and verified (behind
 * that check): documents read through FileSysAdapter ("jiFileFS"), opened with the password
 * callback, pages drawn in bands at the header's size, words found with their quads. Temporary:
 * jiPdfDecoder itself does not compile yet (ji.filter.ConversionRequest, view.util are missing).
 */
public class PdfDecoderLibraryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private FileSysAdapter fsObject;

	@Before
	public void init() throws Exception {
		PDJNI.initLibs(tmp.getRoot().getPath(), false);
		assertTrue(PDJNI.isLibraryOK());
		PDJNI.PDFLInitI(new String[] { "Font" }, "CMap", "Unicode", null);
		fsObject = new FileSysAdapter(tmp.getRoot().getPath(), new ji.logging.jiLogger() {
			public void log(String message) {
			}

			public void log(String message, Throwable t) {
			}
		});
		PDJNI.PDFLJNIASFileSysSetFSObjectI(fsObject);
	}

	@After
	public void term() throws Exception {
		PDJNI.PDFLJNIASFileSysReleaseFSObjectI();
		fsObject.release();
		PDJNI.PDFLTermI();
	}

	/** Page n says "word1 word2" at (72n, 600 - 100n) in 24 point Helvetica. */
	private File makePdf(String name, String[] texts, String userPassword) throws Exception {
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
		return f;
	}

	/** As jiPdfDecoder.openDocument and its PasswordAuthHandler (no password, then the stored one). */
	private PDDoc open(File f, final String storedPassword) throws Exception {
		ASFileSys fileSys = PDJNI.ASFileGetFileSysByName(PDJNI.ASAtomFromString("jiFileFS"));
		ASPathName path = PDJNI.ASFileSysCreatePathName(fileSys, PDJNI.ASAtomFromString("POSIXPath"), f.getPath(), null);
		final boolean[] called = { false };
		PDDoc doc = PDJNI.PDDocOpenExI(path, fileSys, new PDAuthProcEx() {
			public boolean authProc(PDDoc doc, Object data) throws PDFLException {
				called[0] = true;
				return doc.permRequest(1, 8, null) == 0 || storedPassword != null && doc.permRequest(1, 8, storedPassword) == 0;
			}
		}, null, true);
		assertEquals(storedPassword != null, called[0]);
		assertEquals(f.length(), fsObject.getFileLength());
		return doc;
	}

	@Test
	public void rendersPageTwoAt100DpiInBands() throws Exception {
		PDDoc doc = open(makePdf("three.pdf", new String[] { "alpha one", "beta two", "gamma needle" }, null), null);
		assertEquals(3, PDJNI.PDDocGetNumPages(doc));
		com.peldevo.dli.PDPage page = doc.acquirePage(1);
		double res = 100;
		ASFixedRectHolder bb = new ASFixedRectHolder();
		page.getCropBox(bb);
		ASFixedRect crop = bb.getValue();
		int width = (int) Math.ceil((crop.right.intValue() - crop.left.intValue()) / 72.0 * res);
		int height = (int) Math.ceil((crop.top.intValue() - crop.bottom.intValue()) / 72.0 * res);
		assertEquals(850, width);
		assertEquals(1100, height);

		ASFixedMatrixHolder mat = new ASFixedMatrixHolder();
		PDJNI.PDPageGetFlippedMatrix(page, mat);
		ASMatrixI trans = new ASRealMatrix();
		double s = res / 72.0;
		trans.setA(mat.getValue().a.floatValue() * s);
		trans.setB(mat.getValue().b.floatValue() * s);
		trans.setC(mat.getValue().c.floatValue() * s);
		trans.setD(mat.getValue().d.floatValue() * s);
		trans.setTX(mat.getValue().h.floatValue() * s);
		trans.setTY(mat.getValue().v.floatValue() * s);
		ASRectI clip = new ASRealRect(), whole = new ASRealRect();
		for (ASRectI r : new ASRectI[] { clip, whole }) {
			r.setLeft(0);
			r.setRight(width);
			r.setTop(height);
			r.setBottom(0);
		}
		ASAtom rgb = PDJNI.ASAtomFromString("DeviceRGB");
		page.beginDrawPage(3);
		assertEquals(width * height * 4, page.drawContentsToMemory(1, trans, null, 0, rgb, 8, 4, clip, whole, null, 0, null, null));

		// three bands, each with its page-space update rectangle, as renderDib/calculateBandClip do
		int passes = 3, rowsPerPass = (int) Math.ceil((double) height / passes), y = 0;
		int extent = crop.top.intValue() - crop.bottom.intValue();
		int minX = width, maxX = -1, minY = height, maxY = -1;
		byte[] buffer = new byte[rowsPerPass * width * 4 * 2];
		for (int pass = 0; pass < passes; pass++) {
			clip.setBottom(rowsPerPass * pass);
			clip.setTop(Math.min(height, rowsPerPass * (pass + 1)));
			ASFixedRect band = new ASFixedRect();
			band.setLeft(crop.left.intValue());
			band.setRight(crop.right.intValue());
			band.setTop(crop.bottom.intValue() + (int) Math.ceil(extent - extent * (double) clip.getBottomInt() / height + 1));
			band.setBottom(crop.bottom.intValue() + (int) Math.floor(extent - extent * (double) clip.getTopInt() / height));
			int drawn = page.drawContentsToMemory(1, trans, band, 0, rgb, 8, 4, clip, whole, buffer, buffer.length, new CancelProc() {
				public boolean cancel(Object data) {
					return false;
				}
			}, null);
			int rows = drawn / width / 4;
			assertEquals(clip.getTopInt() - clip.getBottomInt(), rows);
			for (int i = 0; i < rows * width; i++) {
				if ((buffer[i * 4 + 1] & 0xff) < 128) {
					minX = Math.min(minX, i % width);
					maxX = Math.max(maxX, i % width);
					minY = Math.min(minY, y + i / width);
					maxY = Math.max(maxY, y + i / width);
				}
			}
			y += rows;
		}
		page.endDrawPage();
		page.release();
		assertEquals(height, y);
		// "beta two" starts at x 144 pt and has its baseline at y 400 pt: 200 px and 544 px down
		double textWidth = PDType1Font.HELVETICA.getStringWidth("beta two") / 1000 * 24 * s;
		assertTrue("left " + minX, Math.abs(minX - 200) <= 4);
		assertTrue("right " + maxX, Math.abs(maxX - (200 + textWidth)) <= 6);
		assertTrue("baseline " + maxY, Math.abs(maxY - 544) <= 3);
		assertTrue("top " + minY, minY > 544 - 30 && minY < 544 - 15);
		PDJNI.PDDocCloseI(doc);
	}

	@Test
	public void wordFinderGivesTheWordsPageAndPosition() throws Exception {
		PDDoc doc = open(makePdf("find.pdf", new String[] { "alpha one", "beta two", "gamma needle" }, null), null);
		PDWordFinder finder = doc.createWordFinderEx();
		int foundPage = -1;
		ASFixedQuad quad = null;
		for (int p = 0; p < doc.getNumPages(); p++) {
			PDWordHolder first = new PDWordHolder();
			IntHolder count = new IntHolder();
			finder.acquireWordList(p, first, null, null, count);
			assertEquals(2, count.value);
			for (int n = 0; n < count.value; n++) {
				StringHolder sh = new StringHolder();
				PDWord word = finder.getNthWord(n);
				word.getString(sh);
				if ("needle".equals(sh.value)) {
					foundPage = p + 1;
					ASFixedQuadHolder qh = new ASFixedQuadHolder();
					assertTrue(word.getNthQuad((short) 0, qh));
					quad = qh.value;
				}
			}
			finder.releaseWordList(p);
		}
		finder.destroy();
		assertEquals(3, foundPage);
		float x = 216 + PDType1Font.HELVETICA.getStringWidth("gamma ") / 1000 * 24;
		float w = PDType1Font.HELVETICA.getStringWidth("needle") / 1000 * 24;
		assertArrayEquals(new int[] { Math.round(x), 300, Math.round(x + w), 300 },
				new int[] { quad.bl.h.intValue(), quad.bl.v.intValue(), quad.br.h.intValue(), quad.br.v.intValue() });
		assertTrue(quad.tl.v.intValue() > 310 && quad.tl.v.intValue() < 330 && quad.tl.h.intValue() == quad.bl.h.intValue());
		PDJNI.PDDocCloseI(doc);
	}

	@Test
	public void encryptedDocumentOpensWithItsPasswordOnly() throws Exception {
		File f = makePdf("locked.pdf", new String[] { "hidden words" }, "secret");
		PDDoc doc = open(f, "secret");
		PDWordHolder first = new PDWordHolder();
		IntHolder count = new IntHolder();
		doc.createWordFinderEx().acquireWordList(0, first, null, null, count);
		StringHolder sh = new StringHolder();
		first.value.getString(sh);
		assertEquals("hidden", sh.value);
		PDJNI.PDDocCloseI(doc);
		for (String wrong : new String[] { null, "guess" }) {
			try {
				open(f, wrong);
				fail("opened with " + wrong);
			} catch (PDFLException expected) {
			}
		}
	}
}
