package pdf.splitter;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSDocument;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.exceptions.COSVisitorException;
import org.apache.pdfbox.io.RandomAccess;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;

/**
 * A new document that takes pages of another document without copying them: an assigned page is
 * hung into this document's page tree (its /Parent now points here) and saving writes only the
 * objects reachable from this document's catalog, information and encryption dictionaries.
 */
public class PartialPDDocument extends PDDocument
{
	public PartialPDDocument(RandomAccess scratch)
	{
		super(newDocument(scratch));
	}

	private static COSDocument newDocument(RandomAccess scratch)
	{
		COSDocument doc = new COSDocument(scratch);
		COSDictionary trailer = new COSDictionary();
		doc.setTrailer(trailer);
		COSDictionary root = new COSDictionary();
		trailer.setItem(COSName.ROOT, root);
		root.setItem(COSName.TYPE, COSName.CATALOG);
		COSDictionary pages = new COSDictionary();
		root.setItem(COSName.PAGES, pages);
		pages.setItem(COSName.TYPE, COSName.PAGES);
		pages.setItem(COSName.KIDS, new COSArray());
		pages.setItem(COSName.COUNT, COSInteger.ZERO);
		return doc;
	}

	/**
	 * The page gets the resources it inherits set on itself, then joins this document's page tree:
	 * its /Parent points here until the caller sets it back.
	 */
	public void assignPage(PDPage page)
	{
		if(page.getResources() == null)
			page.setResources(page.findResources());
		addPage(page);
	}

	public void save(COSWriterPartial writer) throws IOException, COSVisitorException
	{
		getDocumentCatalog().getPages().updateCount();
		writer.write(this);
	}

	@Override
	public void save(OutputStream output) throws IOException, COSVisitorException
	{
		COSWriterPartial writer = new COSWriterPartial(output, false, false, null);
		save(writer);
		writer.close();
	}
}
