package ji.server.pdf.splitter;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.io.RandomAccess;
import org.apache.pdfbox.pdmodel.PDDocument;
import pdf.splitter.PDFParserXRef;

import startji.logging.jiLoggingLogger;

/**
 * Parser whose result is handed out as a PageSplitDocument; instances are made only through the
 * static load methods.
 */
public class PdfLoader extends PDFParserXRef
{
	/**
	* Constructor.
	*
	* @param input The stream to read the data from.
	* @exception IOException If there is an error initializing the stream.
	*/
	private PdfLoader(File originatingFile, RandomAccess input, jiLoggingLogger log, String parentId) throws IOException {
		// The first super argument is null and the originating file is assigned to the inherited
		// field afterwards, so this instance has originatingFile set and originatingRAF as the
		// superclass leaves it.
		super(null, input, log, parentId);
		super.originatingFile = originatingFile;
		super.logger = log;
		super.parentId = parentId;
	}

	/**
	* Constructor.
	*
	* @param input The stream to read the data from.
	* @exception IOException If there is an error initializing the stream.
	*/
	private PdfLoader(RandomAccess originatingRAF, RandomAccess input, jiLoggingLogger log, String parentId) throws IOException {
		super(null, input, log, parentId);
		super.originatingRAF = originatingRAF;
		super.logger = log;
		super.parentId = parentId;
	}


	
	/**
	 * This will load a document from a file as a PageSplitDocument.
	 *
	 * @param  filename  The name of the file to load.
	 * @param  input     random access file to use.
	 * @param  log       The optional jiLoggingLogger for logging if desired.
	 *
	 * @return                  The document that was loaded.
	 *
	 * @exception  IOException  If there is an error reading from the stream.
	 */
	public static PDDocument load(String filename, RandomAccess input, jiLoggingLogger log, String parentId) throws IOException { return load(new File(filename), input, log, parentId); }
	public static PDDocument load(File file, RandomAccess input, jiLoggingLogger log, String parentId) throws IOException
	{
		PdfLoader parser = new PdfLoader(file, input, log, parentId);
		parser.setLogger(log);
		// parse must run before getPDDocument, which wraps the document it produced.
		parser.parse();
		return (PageSplitDocument) parser.getPDDocument();
	}



    public static PDDocument load(RandomAccess originatingRAF, RandomAccess input, jiLoggingLogger log, String parentId) throws IOException
    {
        PdfLoader parser = new PdfLoader(originatingRAF, input, log, parentId);
        parser.setLogger(log);
        parser.parse();
        return (PageSplitDocument) parser.getPDDocument();
    }



	/**
	 * Each call builds a new wrapper carrying this parser's parentId and logger.
	 */
	public PDDocument getPDDocument() throws IOException { return new PageSplitDocument( getDocument(), super.parentId, super.logger ); }
	
}
