package pdf.splitter;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.io.RandomAccessFile;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.PDEncryptionDictionary;
import org.apache.pdfbox.pdmodel.encryption.StandardDecryptionMaterial;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.encryption.StandardSecurityHandler;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDPixelMap;
import org.apache.pdfbox.persistence.util.COSObjectKey;
import org.apache.pdfbox.util.PDFOperator;
import org.apache.pdfbox.util.PDFTextStripper;
import org.apache.pdfbox.util.operator.OperatorProcessor;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import startji.logging.jiLoggingLogger;

/**
 * Page splitting on PDFBox as ji.server.pdf.splitter.PageSplitDocument drives it: load with a scratch
 * file, hang one page into a PartialPDDocument, drop the XObjects its content does not use, save.
 */
public class PdfSplitTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Three pages sharing one inherited resource dictionary (font F1, images Im1..Im3); page k shows "Page k" and Imk. */
	private File makePdf(boolean encrypt) throws Exception
	{
		PDDocument doc = new PDDocument();
		doc.getDocumentInformation().setTitle("Split me");
		COSDictionary res = new COSDictionary(), fonts = new COSDictionary(), xobjects = new COSDictionary();
		fonts.setItem("F1", PDType1Font.HELVETICA);
		for(int k=1; k<=3; k++)
			xobjects.setItem("Im" + k, new PDPixelMap(doc, new BufferedImage(2 + k, 2, BufferedImage.TYPE_INT_RGB)));
		res.setItem(COSName.FONT, fonts);
		res.setItem(COSName.XOBJECT, xobjects);
		doc.getDocumentCatalog().getPages().getDictionary().setItem(COSName.RESOURCES, res);
		for(int k=1; k<=3; k++)
		{
			PDPage page = new PDPage();
			page.setRotation(k == 2 ? 90 : 0);
			PDStream content = new PDStream(doc);
			OutputStream out = content.createOutputStream();
			out.write(("BT /F1 12 Tf 72 700 Td (Page " + k + ") Tj ET q 10 0 0 10 72 500 cm /Im" + k + " Do Q").getBytes("ISO-8859-1"));
			out.close();
			page.setContents(content);
			doc.addPage(page);
		}
		if(encrypt)
		{
			AccessPermission permission = new AccessPermission();
			permission.setCanModify(false);
			StandardProtectionPolicy policy = new StandardProtectionPolicy("owner", "", permission);
			policy.setEncryptionKeyLength(128);
			doc.protect(policy);
		}
		File file = tmp.newFile();
		doc.save(file);
		doc.close();
		return file;
	}

	private RandomAccessFile scratch() throws IOException
	{
		return new RandomAccessFile(tmp.newFile(), "rw");
	}

	private static class NameGatherer extends OperatorProcessor implements ResourceGatherer
	{
		final Set used = new HashSet();
		public Set getUsedResources() { return used; }
		public void process(PDFOperator operator, List<COSBase> arguments) { used.add(arguments.get(0)); }
	}

	/** Splits one page out of source the way PageSplitDocument.PageOutput.writePage does. */
	private byte[] split(PDDocument source, int index, PDEncryptionDictionary encryption, StandardSecurityHandler handler) throws Exception
	{
		PDPage page = (PDPage)source.getDocumentCatalog().getAllPages().get(index);
		PartialPDDocument part = new PartialPDDocument(scratch());
		if(handler != null)
		{
			part.getDocument().setDocumentID(source.getDocument().getDocumentID());
			part.setEncryptionDictionary(encryption);
			part.getDocument().setEncryptionDictionary(encryption.getCOSDictionary());
			part.setSecurityHandler(handler);
		}
		part.setDocumentInformation(source.getDocumentInformation());
		part.assignPage(page);
		PDPage newPage = (PDPage)part.getDocumentCatalog().getAllPages().get(0);
		COSDictionary resources = new COSDictionary(newPage.findResources().getCOSDictionary());
		COSDictionary xobjects = new COSDictionary((COSDictionary)resources.getDictionaryObject(COSName.XOBJECT));
		resources.setItem(COSName.XOBJECT, xobjects);
		newPage.getCOSDictionary().setItem(COSName.RESOURCES, resources);

		final List tokens = newPage.getContents().getStream().getStreamTokens();
		PageWalker walker = new PageWalker() {
			public boolean process() throws IOException { processSubStream(tokens); return true; }
		};
		NameGatherer gatherer = new NameGatherer();
		walker.setOps("Do", gatherer);
		assertTrue(walker.process());
		for(COSName name : new ArrayList<COSName>(xobjects.keySet()))
			if(!gatherer.getUsedResources().contains(name))
				xobjects.removeItem(name);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		part.save(out);
		part.close();
		page.setParent(source.getDocumentCatalog().getPages());
		return out.toByteArray();
	}

	private static void assertPage(byte[] pdf, int k, boolean encrypted) throws Exception
	{
		PDDocument doc = PDDocument.load(new ByteArrayInputStream(pdf));
		try
		{
			assertEquals(encrypted, doc.isEncrypted());
			if(encrypted)
			{
				doc.decrypt("");
				assertFalse(doc.getCurrentAccessPermission().canModify());
			}
			assertEquals(1, doc.getNumberOfPages());
			assertEquals("Page " + k, new PDFTextStripper().getText(doc).trim());
			assertEquals("Split me", doc.getDocumentInformation().getTitle());
			PDPage page = (PDPage)doc.getDocumentCatalog().getAllPages().get(0);
			assertEquals(Integer.valueOf(k == 2 ? 90 : 0), page.getRotation());
			assertEquals(Collections.singleton("Im" + k), page.findResources().getXObjects().keySet());
			assertEquals(1, doc.getDocument().getObjectsByType(COSName.XOBJECT).size());
		}
		finally
		{
			doc.close();
		}
	}

	@Test
	public void splitsEachPageIntoAOnePageFileWithoutTheOtherPagesImages() throws Exception
	{
		PDDocument source = PDFParserXRef.load(makePdf(false), scratch(), null, "t");
		for(int k=1; k<=3; k++)
			assertPage(split(source, k - 1, null, null), k, false);
		assertEquals(3, source.getNumberOfPages());
		assertPage(split(source, 0, null, null), 1, false);
		source.close();
	}

	@Test
	public void encryptedSplitStaysProtectedAndLeavesTheSourcePlain() throws Exception
	{
		File file = makePdf(true);
		PDDocument source = PDFParserXRef.load(new RandomAccessFile(file, "r"), scratch(), null, "t");
		assertTrue(source.isEncrypted());
		PDEncryptionDictionary encryption = source.getEncryptionDictionary();
		source.openProtection(new StandardDecryptionMaterial(""));
		StandardProtectionPolicy policy = new StandardProtectionPolicy(null, null, source.getCurrentAccessPermission());
		policy.setEncryptionKeyLength(source.getSecurityHandler().getKeyLength());
		StandardSecurityHandler handler = new StandardSecurityHandler(policy);
		// page 1 twice: the first write must not leave its objects encrypted in the source
		int[] order = { 1, 2, 3, 1 };
		for(int k : order)
			assertPage(split(source, k - 1, encryption, handler), k, true);
		source.close();
	}

	@Test
	public void reservedKeysKeepTheSourceObjectNumbers() throws Exception
	{
		PDDocument source = PDFParserXRef.load(makePdf(false), scratch(), null, "t");
		PDPage page = (PDPage)source.getDocumentCatalog().getAllPages().get(0);
		COSDictionary fonts = (COSDictionary)page.findResources().getCOSDictionary().getDictionaryObject(COSName.FONT);
		COSObject font = (COSObject)fonts.getItem(COSName.getPDFName("F1"));
		VirtualCOSObject virtual = new VirtualCOSObject(font, 40, 0, "font");
		fonts.setItem("F1", virtual);
		PartialPDDocument part = new PartialPDDocument(scratch());
		part.assignPage(page);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		COSWriterPartial writer = new COSWriterPartial(out, false, false, null);
		List<COSObjectKey> reserved = new ArrayList<COSObjectKey>();
		reserved.add(new COSObjectKey(40, 0));
		reserved.add(new COSObjectKey(2, 0));
		writer.setReservedKeys(reserved);
		part.save(writer);
		writer.close();
		source.close();

		PDDocument doc = PDDocument.load(new ByteArrayInputStream(out.toByteArray()));
		COSDictionary written = (COSDictionary)doc.getDocument().getObjectFromPool(new COSObjectKey(40, 0)).getObject();
		assertEquals("Helvetica", written.getNameAsString(COSName.BASE_FONT));
		assertNull(doc.getDocument().getObjectFromPool(new COSObjectKey(2, 0)).getObject());
		assertEquals("Page 1", new PDFTextStripper().getText(doc).trim());
		doc.close();
	}

	@Test
	public void aParseFailureIsLoggedAndThrown() throws Exception
	{
		File notPdf = tmp.newFile();
		java.nio.file.Files.write(notPdf.toPath(), "no pdf here".getBytes());
		final List<String> logged = new ArrayList<String>();
		jiLoggingLogger logger = new jiLoggingLogger() {
			public void log(String message) { logged.add(message); }
			public void log(String message, Throwable t) { logged.add(message); }
		};
		try
		{
			PDFParserXRef.load(notPdf, scratch(), logger, "doc-7");
			fail("parsed a file that is no PDF");
		}
		catch(IOException expected)
		{
		}
		assertEquals(1, logged.size());
		assertTrue(logged.get(0).contains("doc-7"));
	}
}
