package pdf.splitter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.util.PDFOperator;
import org.apache.pdfbox.util.operator.OperatorProcessor;

/**
 * Runs the tokens of a content stream, handing each operator with its operands to the processor
 * registered for it.
 */
public class PageWalker
{
	/** operator name to OperatorProcessor; setOps replaces the whole set */
	protected Map operators = new HashMap();

	public PageWalker()
	{
	}

	/** Walks the page's content; false when there is none. */
	public boolean process() throws IOException
	{
		return false;
	}

	/** opList is a comma separated list of operator names that all go to processor. */
	public void setOps(String opList, OperatorProcessor processor)
	{
		operators.clear();
		String[] ops = opList.split(",");
		for(int i=0; i<ops.length; i++)
		{
			if(ops[i].trim().length() > 0)
				operators.put(ops[i].trim(), processor);
		}
	}

	public void processSubStream(PDPage page, COSStream stream) throws IOException
	{
		processSubStream(stream.getStreamTokens());
	}

	public void processSubStream(List tokens) throws IOException
	{
		List arguments = new ArrayList();
		for(int i=0; i<tokens.size(); i++)
		{
			Object token = tokens.get(i);
			if(token instanceof PDFOperator)
			{
				processOperator((PDFOperator)token, arguments);
				arguments = new ArrayList();
			}
			else if(token instanceof COSBase)
			{
				arguments.add(token);
			}
		}
	}

	protected void processOperator(PDFOperator operator, List arguments) throws IOException
	{
		OperatorProcessor processor = (OperatorProcessor)operators.get(operator.getOperation());
		if(processor != null)
			processor.process(operator, arguments);
	}
}
