/*
 * Builds small three-page PDFs with PDFBox and checks that the page splitter turns each page into
 * a one-page PDF that keeps its text, the title, encryption and the rotation and crop box
 * inherited from the page tree, carrying only its own image. makePdf writes the source into the
 * rule's temporary folder; the split tests load it through PdfLoader with a scratch
 * RandomAccessFile, call applyProperties before any writePage and end with closeSplitters. Every
 * message from the splitter lands in the logged list, which failing asserts print and the fault
 * tests search. The last test reads per-page rotation and crop boxes through jiPdfBoxDecoder,
 * including from a password-protected file.
 */
package pdf.splitter;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import ji.conversation.control.ConversationException;
import ji.decoder.pdf.jiPdfBoxDecoder;
import ji.document.DocumentModel;
import ji.server.pdf.splitter.PageSplitDocument;
import ji.server.pdf.splitter.PdfLoader;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.io.RandomAccessFile;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDPixelMap;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDXObjectImage;
import org.apache.pdfbox.util.PDFTextStripper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import startji.logging.jiLoggingLogger;

/**
 * Page splitting as the streamer's splitter (SplitPoolEntry) drives it: PdfLoader.load with a scratch
 * file, the splitter properties, then PageSplitDocument.writePage for each page; and the page infos
 * the redaction writer reads through jiPdfBoxDecoder.
 */
public class PdfSplitTest
{
	/**
	 * Each test gets a fresh folder for its source and scratch files, removed afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * JUnit makes a new instance for each test, so this list holds only the current test's
	 * messages, which the exact count in the parse-failure test depends on.
	 */
	final List<String> logged = new ArrayList<String>();
	final jiLoggingLogger logger = new jiLoggingLogger() {
		public void log(String message) { logged.add(message); }
		public void log(String message, Throwable t) { logged.add(message + " " + t); }
	};

	/**
	 * Expected values per page, indexed k - 1: pages 1 and 3 inherit 90 from the tree while page 2
	 * sets 180; pages 1 and 2 inherit the 500 × 600 crop box while page 3 sets its own from 10,20
	 * to 300,400.
	 */
	static final int[] ROTATION = { 90, 180, 90 };
	static final float[][] CROP = { { 0, 0, 500, 600 }, { 0, 0, 500, 600 }, { 10, 20, 300, 400 } };

	/**
	 * Three pages under a page tree node that holds the shared resources (font F1, images Im1..Im3;
	 * when broken, a shading Sh0 that is no dictionary), /Rotate 90 and a crop box; page 2 has its own rotation, page 3
	 * its own crop box. Page k shows "Page k" and Imk.
	 */
	private File makePdf(boolean encrypt, boolean broken) throws Exception
	{
		PDDocument doc = new PDDocument();
		doc.getDocumentInformation().setTitle("Split me");
		// All resources go on the page tree root only, so every page has to inherit them and the
		// splitter must copy the inherited ones into each output page.
		COSDictionary res = new COSDictionary(), fonts = new COSDictionary(), xobjects = new COSDictionary(), shadings = new COSDictionary();
		fonts.setItem("F1", PDType1Font.HELVETICA);
		// Image k is 2 + k pixels wide, giving widths 3, 4 and 5 that tell the images apart later;
		// Im2 is 4 wide.
		for(int k=1; k<=3; k++)
			xobjects.setItem("Im" + k, new PDPixelMap(doc, new BufferedImage(2 + k, 2, BufferedImage.TYPE_INT_RGB)));
		// An integer where a shading dictionary belongs makes one resource step fail in the broken
		// variant.
		if(broken)
			shadings.setInt("Sh0", 7);
		res.setItem(COSName.FONT, fonts);
		res.setItem(COSName.XOBJECT, xobjects);
		res.setItem(COSName.SHADING, shadings);
		COSDictionary root = doc.getDocumentCatalog().getPages().getDictionary();
		root.setItem(COSName.RESOURCES, res);
		root.setInt(COSName.ROTATE, 90);
		root.setItem(COSName.CROP_BOX, new PDRectangle(500, 600));
		for(int k=1; k<=3; k++)
		{
			PDPage page = new PDPage();
			PDStream content = new PDStream(doc);
			OutputStream out = content.createOutputStream();
			// Latin-1 bytes of a content stream that shows "Page k" in F1 and paints Imk scaled to
			// 10 by 10 units; the text stripper later reads the words back.
			out.write(("BT /F1 12 Tf 72 300 Td (Page " + k + ") Tj ET q 10 0 0 10 72 100 cm /Im" + k + " Do Q").getBytes("ISO-8859-1"));
			out.close();
			page.setContents(content);
			doc.addPage(page);
			// Removing any page-level Resources entry leaves the root's dictionary as the only
			// source of fonts and images.
			page.getCOSDictionary().removeItem(COSName.RESOURCES);
		}
		((PDPage)doc.getDocumentCatalog().getAllPages().get(1)).setRotation(180);
		// Page 3's crop box is written with integer values; the float expectations in CROP still
		// compare equal with a delta of 0.
		COSArray crop = new COSArray();
		for(float v : CROP[2])
			crop.add(COSInteger.get((long)v));
		((PDPage)doc.getDocumentCatalog().getAllPages().get(2)).getCOSDictionary().setItem(COSName.CROP_BOX, crop);
		if(encrypt)
		{
			AccessPermission permission = new AccessPermission();
			permission.setCanModify(false);
			// Owner password "owner" and an empty user password: the file opens without a
			// password, but the user may not modify it.
			StandardProtectionPolicy policy = new StandardProtectionPolicy("owner", "", permission);
			policy.setEncryptionKeyLength(128);
			doc.protect(policy);
		}
		File file = tmp.newFile();
		doc.save(file);
		doc.close();
		return file;
	}

	/** Loads as SplitPoolEntry.openDocument2 does and writes pages 1, 2, 3 and 1 again. */
	private void splitAndCheck(File file, boolean encrypted) throws Exception
	{
		// Loads with a scratch file in the temporary folder and a name that tags log messages; the
		// cast holds because load gives a PageSplitDocument for this PDF.
		PageSplitDocument source = (PageSplitDocument)PdfLoader.load(file, new RandomAccessFile(tmp.newFile(), "rw"), logger, "split-" + encrypted);
		Properties prop = new Properties();
		prop.put("preProcess", "true");
		prop.put("stripResources", "true");
		prop.put("onlySplitWhenNeeded", "true");
		prop.put("tokenParsingTimeout", "30000");
		// The properties are applied before any writePage.
		source.applyProperties(prop);
		assertEquals(3, source.getPageCount());
		PDDocument plain = PDDocument.load(file);
		// The source is also opened directly to read the object numbers of Im1 to Im3 from the
		// root's XObject dictionary, which every output page must reuse.
		COSDictionary images = (COSDictionary)((COSDictionary)plain.getDocumentCatalog().getPages().getDictionary().getDictionaryObject(COSName.RESOURCES)).getDictionaryObject(COSName.XOBJECT);
		// Page 1 is written again last to check that earlier writes leave the source usable for a
		// repeat.
		int[] order = { 1, 2, 3, 1 };
		for(int k : order)
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// writePage returns true when the page was written; with null as the resource writer
			// the whole page, resources included, goes into out. The log is the failure message.
			assertTrue(logged.toString(), source.writePage(k, out, null));
			PDDocument doc = PDDocument.load(new ByteArrayInputStream(out.toByteArray()));
			try
			{
				assertEquals(encrypted, doc.isEncrypted());
				if(encrypted)
				{
					// The user password is empty, so decrypt("") opens the page with user rights,
					// under which modify stays off.
					doc.decrypt("");
					assertFalse(doc.getCurrentAccessPermission().canModify());
				}
				assertEquals(1, doc.getNumberOfPages());
				assertEquals("Page " + k, new PDFTextStripper().getText(doc).trim());
				assertEquals("Split me", doc.getDocumentInformation().getTitle());
				PDPage page = (PDPage)doc.getDocumentCatalog().getAllPages().get(0);
				// findRotation and findCropBox follow inheritance, so the values may sit on the
				// page or on a parent in the output.
				assertEquals(ROTATION[k - 1], page.findRotation());
				assertArrayEquals(CROP[k - 1], page.findCropBox().getCOSArray().toFloatArray(), 0f);
				COSDictionary xobjects = (COSDictionary)page.findResources().getCOSDictionary().getDictionaryObject(COSName.XOBJECT);
				// Only Imk is left in the page's XObject dictionary; the two images the page does
				// not use are gone.
				assertEquals(Collections.singletonList(COSName.getPDFName("Im" + k)), xobjects.keyList());
				// one image, under its object number in the source (reserved keys)
				List<COSObject> written = doc.getDocument().getObjectsByType(COSName.XOBJECT);
				assertEquals(1, written.size());
				// The single image keeps the object number it has in the source file.
				assertEquals(((COSObject)images.getItem(COSName.getPDFName("Im" + k))).getObjectNumber(), written.get(0).getObjectNumber());
			}
			finally
			{
				doc.close();
			}
		}
		// closeSplitters runs after the last page; plain was opened separately and is closed on
		// its own.
		source.closeSplitters();
		plain.close();
	}

	@Test
	public void splitsEachPageIntoAOnePageFileWithItsOwnImageRotationAndCropBox() throws Exception
	{
		splitAndCheck(makePdf(false, false), false);
	}

	@Test
	public void encryptedSplitStaysProtected() throws Exception
	{
		splitAndCheck(makePdf(true, false), true);
	}

	/**
	 * With the cache's ResourceWriter (here one in memory), each shared resource goes to it once under
	 * its type and source key and the page only refers to it: the page with its resources put back
	 * in is the whole page again.
	 */
	@Test
	public void sharedResourcesGoToTheResourceWriterOnceAndThePageRefersToThem() throws Exception
	{
		PageSplitDocument source = (PageSplitDocument)PdfLoader.load(makePdf(false, false), new RandomAccessFile(tmp.newFile(), "rw"), logger, "res");
		Properties prop = new Properties();
		prop.put("stripResources", "true");
		prop.put("onlySplitWhenNeeded", "true");
		source.applyProperties(prop);
		final List<String> names = new ArrayList<String>();
		final ByteArrayOutputStream resources = new ByteArrayOutputStream();
		// Names are recorded in call order and every resource goes into one buffer;
		// pageResourceNeedsWriting turns false once a name has been given out, so a resource
		// shared by pages is written only once.
		ResourceWriter cache = new ResourceWriter() {
			public boolean pageResourceNeedsWriting(String name) { return !names.contains(name); }
			public OutputStream getPageResourceOutputStream(String name) { names.add(name); return resources; }
			public void finishedWritingPageResource(String name) {}
		};
		String[] pages = new String[3];
		for(int k=1; k<=2; k++)
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			assertTrue(logged.toString(), source.writePage(k, out, cache));
			pages[k] = out.toString("ISO-8859-1");
		}
		// The object numbers the written pages use for Im1, Im2 and F1 are read from their "/Name
		// n 0 R" references.
		String image1 = pages[1].replaceAll("(?s).*/Im1 (\\d+) 0 R.*", "$1"), image2 = pages[2].replaceAll("(?s).*/Im2 (\\d+) 0 R.*", "$1");
		String font = pages[2].replaceAll("(?s).*/F1 (\\d+) 0 R.*", "$1");
		// Names are type, object number and "_0": page 1 writes its image and the shared font,
		// page 2 only its own image because the font is already known.
		assertEquals(Arrays.asList("image" + image1 + "_0", "font" + font + "_0", "image" + image2 + "_0"), names);
		// The image object is not in the page file, only the reference to it.
		assertFalse(pages[2].contains("\n" + image2 + " 0 obj"));
		int xref = pages[2].lastIndexOf("\nxref") + 1;
		// Splicing the written resource objects in just before the xref table gives a file PDFBox
		// can load, so the page and its resources together make the whole page.
		String page = pages[2].substring(0, xref) + resources.toString("ISO-8859-1") + pages[2].substring(xref);
		PDDocument whole = PDDocument.load(new ByteArrayInputStream(page.getBytes("ISO-8859-1")));
		PDPage one = (PDPage)whole.getDocumentCatalog().getAllPages().get(0);
		// Width 4 identifies Im2, which is 2 + 2 pixels wide.
		assertEquals(4, ((PDXObjectImage)one.findResources().getXObjects().get("Im2")).getWidth());
		assertEquals("Helvetica", ((PDFont)one.findResources().getFonts().get("F1")).getBaseFont());
		whole.close();
		source.closeSplitters();
	}

	@Test
	public void aFaultInOneResourceStepIsLoggedAndThePageStillWritten() throws Exception
	{
		splitAndCheck(makePdf(false, true), false);
		// The bad shading fails one resource step, which is logged, while splitAndCheck above
		// still got every page.
		assertTrue(logged.toString(), logged.toString().contains("Error optimizing #4"));
	}

	@Test
	public void aParseFailureIsLoggedAndThrown() throws Exception
	{
		File notPdf = tmp.newFile();
		java.nio.file.Files.write(notPdf.toPath(), "no pdf here".getBytes());
		try
		{
			PdfLoader.load(notPdf, new RandomAccessFile(tmp.newFile(), "rw"), logger, "doc-7");
			fail("parsed a file that is no PDF");
		}
		catch(java.io.IOException expected)
		{
		}
		// Exactly one message, naming the document passed to load, so the failure is logged once
		// before the IOException reaches the caller.
		assertEquals(1, logged.size());
		assertTrue(logged.get(0).contains("doc-7"));
	}

	@Test
	public void readPageInfosGivesRotationAndCropBoxPerPageAndRefusesAProtectedFile() throws Exception
	{
		DocumentModel model = new DocumentModel("infos");
		jiPdfBoxDecoder.PageInfo[] infos = jiPdfBoxDecoder.readPageInfos(model, "infos", makePdf(false, false).getPath());
		assertEquals(3, infos.length);
		for(int i=0; i<3; i++)
		{
			// Rotation and crop box per page come out with inheritance resolved, matching the same
			// tables as the split tests.
			assertEquals(ROTATION[i], infos[i].rotation);
			assertArrayEquals(CROP[i], new float[] { infos[i].lowerLeftX, infos[i].lowerLeftY, infos[i].upperRightX, infos[i].upperRightY }, 0f);
		}
		String encrypted = makePdf(true, false).getPath();
		try
		{
			// Without a password the protected file is refused with ConversationException, even
			// though its user password is empty.
			jiPdfBoxDecoder.readPageInfos(model, "infos", encrypted);
			fail("read a file the user may not modify");
		}
		catch(ConversationException expected)
		{
		}
		// With the owner password under pdfOpenPassword in the model, the same file gives all
		// three page infos.
		model.setString("pdfOpenPassword", "owner", false);
		assertEquals(3, jiPdfBoxDecoder.readPageInfos(model, "infos", encrypted).length);
	}
}
