package pdf.splitter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.cos.COSDocument;
import org.apache.pdfbox.io.RandomAccess;
import org.apache.pdfbox.io.RandomAccessFileInputStream;
import org.apache.pdfbox.pdfparser.PDFParser;
import org.apache.pdfbox.pdmodel.PDDocument;

import startji.logging.jiLoggingLogger;

/**
 * Parses a PDF held in a file or in a RandomAccess, keeping the parsed objects in a scratch
 * RandomAccess. The source is read when parse runs, so subclasses may set it after construction.
 */
public class PDFParserXRef
{
	protected File originatingFile;
	protected RandomAccess originatingRAF;
	protected jiLoggingLogger logger;
	protected String parentId;
	private final RandomAccess scratch;
	private COSDocument document;

	/** origin is a File, a RandomAccess or null. */
	public PDFParserXRef(Object origin, RandomAccess scratch, jiLoggingLogger logger, String parentId) throws IOException
	{
		if(origin instanceof File)
			originatingFile = (File)origin;
		else if(origin instanceof RandomAccess)
			originatingRAF = (RandomAccess)origin;
		this.scratch = scratch;
		this.logger = logger;
		this.parentId = parentId;
	}

	public static PDDocument load(File file, RandomAccess scratch, jiLoggingLogger logger, String parentId) throws IOException
	{
		return load((Object)file, scratch, logger, parentId);
	}

	public static PDDocument load(RandomAccess source, RandomAccess scratch, jiLoggingLogger logger, String parentId) throws IOException
	{
		return load((Object)source, scratch, logger, parentId);
	}

	private static PDDocument load(Object origin, RandomAccess scratch, jiLoggingLogger logger, String parentId) throws IOException
	{
		PDFParserXRef parser = new PDFParserXRef(origin, scratch, logger, parentId);
		parser.parse();
		return parser.getPDDocument();
	}

	public void setLogger(jiLoggingLogger logger)
	{
		this.logger = logger;
	}

	public void parse() throws IOException
	{
		InputStream in;
		if(originatingFile != null)
			in = new FileInputStream(originatingFile);
		else if(originatingRAF != null)
			in = new RandomAccessFileInputStream(originatingRAF, 0, originatingRAF.length());
		else
			throw new IOException("no PDF source to parse");
		try
		{
			// pdfbox 1.8 keeps parsed streams only in its own RandomAccessFile (COSStream casts any
			// other scratch to RandomAccessBuffer); with another scratch each stream is kept in memory
			PDFParser parser = new PDFParser(in, scratch instanceof org.apache.pdfbox.io.RandomAccessFile ? scratch : null);
			parser.parse();
			document = parser.getDocument();
		}
		catch(IOException e)
		{
			if(logger != null)
				logger.log("PDF parsing failed" + (parentId != null ? " for " + parentId : ""), e);
			throw e;
		}
		finally
		{
			in.close();
		}
	}

	/** The parsed document; null before parse. */
	public COSDocument getDocument() throws IOException
	{
		return document;
	}

	public PDDocument getPDDocument() throws IOException
	{
		return new PDDocument(getDocument());
	}
}
