package pdf.splitter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.exceptions.COSVisitorException;
import org.apache.pdfbox.pdfwriter.COSStandardOutputStream;
import org.apache.pdfbox.pdfwriter.COSWriter;
import org.apache.pdfbox.pdfwriter.COSWriterXRefEntry;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.persistence.util.COSObjectKey;

/**
 * Writes a document that borrows its objects from a larger source document. Reserved keys are
 * object keys of the source: a VirtualCOSObject carrying one keeps it, and no other object gets a
 * reserved number. When the document is encrypted on writing, strings and streams are encrypted
 * for the output only: the borrowed source objects are left as they were, so the next page
 * written from the same source is encrypted from plain data again. With a ResourceWriter, each
 * shared resource (an object a reserved key names) goes to it once, under its type and key (e.g.
 * font12_0), and the page refers to it by that key alone; without one the whole page file goes to
 * the output stream. preProcess and onlySplitWhenNeeded do not change it.
 */
public class COSWriterPartial extends COSWriter
{
	private final Set reservedKeys = new HashSet();
	private final Set reservedNumbers = new HashSet();
	private boolean encrypting;
	private final ResourceWriter resourceWriter;
	/** Set while a shared resource is written: its stream takes what would go to the page. */
	private COSStandardOutputStream resourceOutput;

	public COSWriterPartial(OutputStream out, boolean preProcess, boolean onlySplitWhenNeeded, ResourceWriter resourceWriter)
	{
		super(out);
		this.resourceWriter = resourceWriter;
	}

	@Override
	protected COSStandardOutputStream getStandardOutput()
	{
		return resourceOutput != null ? resourceOutput : super.getStandardOutput();
	}

	/** The page's cross-reference table lists no shared resource. */
	@Override
	protected void addXRefEntry(COSWriterXRefEntry entry)
	{
		if(resourceOutput == null)
			super.addXRefEntry(entry);
	}

	@Override
	public void doWriteObject(COSBase obj) throws COSVisitorException
	{
		COSObjectKey key = getObjectKeys().get(obj);
		if(resourceWriter == null || !(obj instanceof VirtualCOSObject) || !reservedKeys.contains(key))
		{
			super.doWriteObject(obj);
			return;
		}
		String name = ((VirtualCOSObject)obj).getType() + key.getNumber() + "_" + key.getGeneration();
		try
		{
			if(!resourceWriter.pageResourceNeedsWriting(name))
				return;
			OutputStream out = null;
			try
			{
				out = resourceWriter.getPageResourceOutputStream(name);
				if(out != null)
				{
					resourceOutput = new COSStandardOutputStream(out);
					super.doWriteObject(obj);
				}
			}
			finally
			{
				resourceOutput = null;
				if(out != null)
					out.close();
				resourceWriter.finishedWritingPageResource(name);
			}
		}
		catch(IOException e)
		{
			throw new COSVisitorException(e);
		}
	}

	public void setReservedKeys(List keys)
	{
		reservedKeys.clear();
		reservedNumbers.clear();
		for(int i=0; i<keys.size(); i++)
		{
			COSObjectKey key = (COSObjectKey)keys.get(i);
			reservedKeys.add(key);
			reservedNumbers.add(Long.valueOf(key.getNumber()));
		}
	}

	@Override
	public void write(PDDocument doc) throws COSVisitorException
	{
		encrypting = !doc.isAllSecurityToBeRemoved() && doc.getSecurityHandler() != null;
		super.write(doc);
	}

	/** New object numbers skip the reserved ones. */
	@Override
	protected void setNumber(long number)
	{
		while(reservedNumbers.contains(Long.valueOf(number)))
			number++;
		super.setNumber(number);
	}

	@Override
	public void writeReference(COSBase obj) throws COSVisitorException
	{
		if(obj instanceof VirtualCOSObject)
		{
			VirtualCOSObject v = (VirtualCOSObject)obj;
			COSObjectKey key = new COSObjectKey(v.getObjectNumber().longValue(), v.getGenerationNumber().longValue());
			Map keys = getObjectKeys();
			COSBase actual = v.getObject();
			if(reservedKeys.contains(key) && !keys.containsKey(v) && (actual == null || !keys.containsKey(actual)))
			{
				keys.put(v, key);
				if(actual != null)
					keys.put(actual, key);
			}
		}
		super.writeReference(obj);
	}

	@Override
	public Object visitFromString(COSString obj) throws COSVisitorException
	{
		if(!encrypting)
			return super.visitFromString(obj);
		byte[] plain = obj.getBytes().clone();
		try
		{
			return super.visitFromString(obj);
		}
		finally
		{
			obj.reset();
			try
			{
				obj.append(plain);
			}
			catch(IOException e)
			{
				throw new COSVisitorException(e);
			}
		}
	}

	@Override
	public Object visitFromStream(COSStream obj) throws COSVisitorException
	{
		if(resourceOutput != null)
		{
			// a shared resource holds its stream's length itself (a direct length is written as it is)
			COSInteger direct = new COSInteger(0);
			direct.setDirect(true);
			obj.setItem(COSName.LENGTH, direct);
		}
		if(!encrypting)
			return super.visitFromStream(obj);
		byte[] plain;
		COSBase length = obj.getItem(COSName.LENGTH);
		try
		{
			InputStream in = obj.getFilteredStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[8192];
			for(int n; (n = in.read(b)) > 0; )
				buf.write(b, 0, n);
			plain = buf.toByteArray();
		}
		catch(IOException e)
		{
			throw new COSVisitorException(e);
		}
		try
		{
			return super.visitFromStream(obj);
		}
		finally
		{
			try
			{
				OutputStream out = obj.createFilteredStream();
				out.write(plain);
				out.close();
				obj.setItem(COSName.LENGTH, length);
			}
			catch(IOException e)
			{
				throw new COSVisitorException(e);
			}
		}
	}
}
