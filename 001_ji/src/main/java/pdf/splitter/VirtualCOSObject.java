package pdf.splitter;

import java.io.IOException;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSObject;

/**
 * Stands in for an indirect reference of the source document: it keeps the source object and
 * generation numbers and a type (at first the label of its resource category), and counts how many places use it.
 */
public class VirtualCOSObject extends COSObject
{
	private String type;
	private int useCount = 1;

	public VirtualCOSObject(COSBase link, int objectNumber, int generationNumber, String label) throws IOException
	{
		super(null);
		while(link instanceof COSObject)
			link = ((COSObject)link).getObject();
		setObject(link);
		setObjectNumber(COSInteger.get(objectNumber));
		setGenerationNumber(COSInteger.get(generationNumber));
		this.type = label;
	}

	public int getUseCount()
	{
		return useCount;
	}

	public void setUseCount(int useCount)
	{
		this.useCount = useCount;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getType()
	{
		return type;
	}
}
