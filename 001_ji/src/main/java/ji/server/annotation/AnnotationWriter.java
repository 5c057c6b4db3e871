/*
 * Produces annotation text for reading and saves incoming annotation data, reporting failures
 * through a BurnResult. load parses either the text given to the constructor or the stored file
 * baseDir/docId.ant, renders the requested page or all pages through AnnotationSet.render, and
 * leaves the bytes in output. transform reads a possibly gzipped stream, parses it and writes it
 * to a save stream through AnnotationSet.write, merging with the stored file when asked to and
 * when that file is readable. fail and succeed also set output, to a "<FAILED>" or "<OK>" status
 * message.
 */
package ji.server.annotation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import ji.logging.jiLogger;
import ji.parser.xml.tag.jiMessageNode;
import ji.server.burner.BurnResult;

import startji.logging.jiLogManager;

/**
 * Annotation implementation that performs the following:
 * 
 * Retrieves all annotations from a document
 * Returns these annotations as a string buffer rendered as text lines
 * 
 */
public class AnnotationWriter implements AnnotationTransform
{
	private File baseDir;
	/**
	 * Result bytes returned by getOutput; set by load on success and by fail or succeed, otherwise
	 * left unchanged.
	 */
	protected byte[] output;
	
	protected String charset;
	protected String docId = null;
	
	private String text;
	/**
	 * The constructor sets it to false; when true, rendering passes it on to format, and
	 * applySecurity adds its three pairs.
	 */
	protected boolean secured;
	private jiLogger logger;
	
	/**
	 * With a docId, load reads from the stored file rather than from text, which this constructor
	 * leaves null.
	 */
	public AnnotationWriter(File baseDir, String userId, String charset, String docId, jiLogger logger)
	{
		this(charset, null);
		this.baseDir = baseDir;
		this.docId = docId;
		this.logger = logger;
	}
	
	public AnnotationWriter(String charset, String text)
	{
		// A null charset falls back to AnnotationParser.detectEncoding().
		if (charset == null)
			this.charset = AnnotationParser.detectEncoding();
		else
			this.charset = charset;
		this.text = text;
		this.secured = false;
	}
	
	/**
	 * Errors are recorded in burnResult and leave output as it was; with neither a docId nor text,
	 * the result is "[EMPTY]".
	 */
	public void load(int page, BurnResult burnResult)
	{
		StringBuffer sb = new StringBuffer();
		AnnotationSet annotations = null;
		try
		{
			if (docId == null)
			{
				if (this.text != null)
				{
					annotations = AnnotationParser.parse(this.text.getBytes(charset), charset, logger);
				}
			}
			else
			{
				File f = new File(baseDir, docId + ".ant");
				if (!f.exists() || !f.canRead())
				{
					// A missing or unreadable file stops loading before any output is produced.
					burnResult.markError(new jiMessageNode(1415, docId));
					return;
				}
				else
				{
					String filename = f.getAbsolutePath();
					annotations = AnnotationParser.parse(new FileInputStream(filename), charset, logger);			
				}
			}
			
			appendAnnotations(page, sb, annotations);
		}
		catch (Exception e)
		{
			traceError("General error loading annotations", e);
			
			// Any exception marks the result and leaves output unset.
			burnResult.markError(new jiMessageNode(1423, e.getMessage()));
			return;
		}
		
		// The rendered text is encoded with the configured charset.
		output = sb.toString().getBytes(java.nio.charset.Charset.forName(charset));
	}

	
	/**
	 * Appends "[EMPTY]" when the set is null or has no sections. Otherwise the sections stored
	 * with page -1 come first, followed by either every page from 1 to the maximum (for a page of
	 * 0 or less) or just the requested page.
	 */
	protected void appendAnnotations(int page, StringBuffer sb, AnnotationSet annotations)
		throws UnsupportedEncodingException 
	{
		if (annotations != null)
		{
			if (annotations.size() == 0)
			{
				traceMessage("No annotations found");
				sb.append("[EMPTY]");
			}
			else
			{
				Vector pageAnns = null;
				StringBuffer buf = null;				
			
				buf = annotations.render(annotations.getPageAnnotations(-1), secured);
				if (buf != null)
				{
					sb.append(buf);	
				}
				
				// apply security
				if (secured)
				{
					traceMessage("Updating security for FN backend");
					
					this.applySecurity(annotations);
				}

				if (page <= 0)	
				{	
					int max = annotations.getMaxPage();					
					for (int i=1; i <= max; i++)
					{
						pageAnns = annotations.getPageAnnotations(i);
						buf = annotations.render(pageAnns, secured);
						if (buf != null)
						{
							sb.append(buf);
						}						
					}										
				}
				else
				{
					// A requested page that renders nothing still yields "[EMPTY]", appended after
					// any page -1 output already in sb.
					buf = annotations.render(annotations.getPageAnnotations(page), secured);
					if (buf == null)
					{
						traceMessage("No annotations on page " + page + " due to null");
						sb.append("[EMPTY]");	
					}
					else if (buf.length() > 0)		
					{
						sb.append(buf);
					}
					else
					{	
						traceMessage("No annotations on page " + page);				
						sb.append("[EMPTY]");						
					}
				}
			}
		}
		else
		{
			traceMessage("Null annotations object");
			sb.append("[EMPTY]");
		}
	}

	
	/**
	 * Logs only when either of the two trace levels checked here is on and a logger is present.
	 */
	protected void traceMessage(String message)
	{
	  if (jiLogManager.isTrace(12) || jiLogManager.isTrace(3))
	  {
	  	if (this.logger != null)
	  		this.logger.log(message);
	  }		
	}
	
	protected void traceError(String message, Throwable t)
	{
	  if (jiLogManager.isTrace(12) || jiLogManager.isTrace(3))
	  {
	  	if (this.logger != null)
	  		this.logger.log(message, t);
	  }		
	}
	
	/**
	 * Every section in the set gets the three pairs; callers reach this only with a non-empty set,
	 * so the Vector is not null.
	 */
	protected void applySecurity(AnnotationSet annotations)
	{
		Vector anns = annotations.getAnnotations();
		AnnotationSection ann = null;
		int size = anns.size();
		
		for (int i=0; i < size; i++)
		{
			ann = (AnnotationSection)anns.get(i);
			ann.addPair("FNEDIT", "1");
			ann.addPair("FNEDITSECURITY", "1");
			ann.addPair("FNDELETE", "1");
		}
	}
	
	public byte[] getOutput()
	{
		return output;
	}

	/**
	 * Sets a "<FAILED>" status in output and then throws, so callers never continue past it.
	 */
	protected void fail(String sMessage)
		throws IOException
	{		
		traceMessage(sMessage);
		output = ("<FAILED>" + sMessage).getBytes();
		throw new IOException(sMessage);
	}
	
	protected void succeed(String sMessage)
	{
		traceMessage(sMessage);
		output = ("<OK>" + sMessage).getBytes();
	}
	
	/**
	 * Read or parse failures mark result, set a failed output and rethrow as IOException; empty or
	 * missing data is only logged and leaves result and output untouched.
	 */
	public void transform(boolean bZipped, InputStream isAnnotation, OutputStream saveStream, boolean bMerge, BurnResult result)
		throws IOException 
	{
		byte[] content = null;
		try
		{
			content = readStream(isAnnotation, bZipped);
		}
		catch (IOException e)
		{
			traceError("IO failure saving annotations", e);
			
			result.markError(new jiMessageNode(1423, e.getMessage()));
			fail(e.getMessage());
		}
		if (content != null && content.length > 0)
		{
			AnnotationSet oAnnotationSet = null;
			try
			{
				oAnnotationSet = AnnotationParser.parse(content, charset, logger);
				if (oAnnotationSet != null)
				{
					// The old annotations to merge with are the document's stored ones
					File old = docId == null ? null : new File(baseDir, docId + ".ant");
					// If the stored file is absent or unreadable, the stream is null and write
					// then saves the new set without merging.
					oAnnotationSet.write(saveStream, bMerge && old != null && old.canRead() ? new FileInputStream(old) : null, charset, bMerge, logger);
					succeed("docid=" + docId);	
				}
			}
			catch (Exception e)
			{
				traceError("Failure whilst parsing/saving annotations", e);
				
				result.markError(new jiMessageNode(1423, "<FAILED>" + e.getMessage()));
				fail(e.getMessage());
			}
			if (oAnnotationSet == null)
			{
				traceMessage("Unable to create annotations from byte data");
				
				result.markError(new jiMessageNode(-1,"<FAILED>NO ANNOTATIONS"));
				
				fail("NO ANNOTATIONS");
			}
		}
		else if (this.logger != null)
		{
			logger.log("Empty annotation data");
		}
	}
	
	/**
	 * Returns null for a null stream; otherwise reads the whole stream in 20 KB chunks, unzipping
	 * it first when asked, and returns all the bytes.
	 */
	private byte[] readStream(InputStream stream, boolean zipped)
		throws IOException
	{
		if (stream != null)
		{
			traceMessage("Retrieving annotation data from stream");
			if (zipped)
			{
				traceMessage("Using gzipped stream");
				stream = new GZIPInputStream(stream);
			}
			ByteArrayOutputStream outstream = new ByteArrayOutputStream();
			
			byte[] buffer = null;
			int read = 0;
			long byteCount = 0;
			buffer = new byte[20 * 1024];
			while ((read = stream.read(buffer)) != -1)
			{
				byteCount += read;
				outstream.write(buffer, 0, read);
			}
			
			byte[] data = outstream.toByteArray();
			traceMessage("Finished reading a total of " + byteCount + " bytes of annotation data");
			return data;
		}
		traceMessage("Null annotation stream");
		return null;
	}	
	
	public String getExtension()
	{
		return "ini";
	}
}
