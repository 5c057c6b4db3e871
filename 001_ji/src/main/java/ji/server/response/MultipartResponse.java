/*
 * Frames output as a MIME multipart stream whose boundary is read from the Content-Type header
 * given to setHeaders. Calls must come in order: setHeaders, then writeHeaders, then
 * setPartHeaders before any text. Feedback or strings then open a text part under those part
 * headers, writePart adds binary parts, and finish writes the closing delimiter. The state field
 * tracks whether the text part is open, so consecutive messages share one part, while writePart
 * ends it.
 */
package ji.server.response;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import ji.io.StreamUtils;
import ji.net.multipart.PartHeaders;
import view.util.BoolParser;
import view.util.FeedbackEncoder;

/**
 * The Response interface is used to emit content that may be either a multipart
 * response, or a simple non-chunked stream output.  This class handles the 
 * multipart version.
 */
public class MultipartResponse
	extends BaseResponse
{
	/**
	 * State values: 0 before any part, 2 while the feedback text part is open, 3 after writePart.
	 * writeString and sendFeedback reopen the feedback part whenever the state is not 2.
	 */
	private int state;
	/**
	 * Read from the boundary parameter of the response Content-Type in writeHeaders; getBoundary
	 * does not set it.
	 */
	private String boundary;
	/**
	 * Headers of the feedback text part. They must be set before the first writeString or
	 * feedback, because those calls write them.
	 */
	private PartHeaders partHeaders;
	
	public MultipartResponse(OutputStream output)
	{
		super(output);
	}
	
	@Override
	public void setHeaders(PartHeaders headers)
	{
		// Stored for writeHeaders; unlike the base version, this leaves encodeFeedback unchanged.
		super.partContent = headers;
	}
	
    @Override
    public String getBoundary()
    {
    	// Each call builds a new value from the current time in hex. The boundary actually used is
    	// whichever value the caller placed in the Content-Type header.
    	return ("--_NextPart_001_" + Long.toHexString((new Date()).getTime()));
    }
	
	@Override
	public void writeHeaders()
		throws IOException
	{
		if (super.headersWritten)
			return;
		
		if (super.partContent != null)
			boundary = super.partContent.getParameter("Content-Type", "boundary");
		
		// A missing header or boundary parameter fails here, before anything is written.
		if (boundary == null)
			throw new IllegalArgumentException("Invalid content headers:  no boundary specified");

		super.headersWritten = true;
		super.partContent.write(output);
		writeNewline();
		
		output.flush();
	}

	@Override
	public void finish()
		throws IOException
	{
		if (super.closed)
			return;
		
		// Marked closed before writing, so a second finish writes nothing.
		super.closed = true;
		// Closing delimiter: CRLF, then "--", the boundary and "--", then CRLF CRLF.
		writeNewline();
		writeText("--");
		writeText(boundary);
		writeText("--");
		writeHeaderEnd();
	}

	@Override
	public void setPartHeaders(PartHeaders headers)
	{
		this.partHeaders = headers;
	}

	@Override
	public void sendLog(int statusType, String message)
		throws IOException
	{
		sendFeedback(Response.MES_LOG,statusType,message);
	}

	@Override
	public void writeString(String content)
		throws IOException
	{
		// A new part opens only when the text part is not already open, so two writeString calls
		// in a row share one boundary and one header block.
		if (state != 2)
		{
			writeBoundary();
			partHeaders.write(output);
			writeNewline();
			state = 2;
		}
			
		writeText(content);
		writeNewline();
		flushStream();
	}

	@Override
	public void writePart(PartHeaders headers, InputStream input)
    	throws IOException
	{
		writeNewline();
		// State 3 makes the next text or feedback open a new text part with a fresh boundary line.
		state = 3;
		writeBoundary();
		headers.write(output);
		writeNewline();
		// Copies the part body in chunks of 2048 bytes.
		StreamUtils.copy(input,output,2048);
		writeHeaderEnd();
		output.flush();
	}
	
	@Override
	public void markClosed()
	{
		super.markClosed();
		// Drops the stream: flushStream returns early on null, while the write methods assume a
		// stream is present.
		output = null;
	}
	
	private void writeBoundary()
		throws IOException
	{
		writeText("--");
		writeText(boundary);
		// The boundary line ends with CRLF CRLF, so the part headers follow a blank line.
		writeHeaderEnd();
	}
	
	protected void sendFeedback(int messageClass, int messageType, String message)
		throws IOException
	{
		// Opens the text part the same way writeString does.
		if (!started)
		{
			if (state != 2)
			{
				writeBoundary();
				partHeaders.write(output);
				writeNewline();
				state = 2;
			}
		}
		
		String feedbackClass = null;
		String feedbackType = null;
		
		switch (messageClass)
		{
		case Response.MES_STATUS:
		default:
			feedbackClass = "Status";
			break;
		case Response.MES_COMPLETION:
			feedbackClass = "Completion";
			break;
		case Response.MES_DATA:
			feedbackClass = "data";
			break;
		case Response.MES_LOG:
			feedbackClass = "LOG";
			break;
		}
		
		// An unmatched type that is not a 0 to 100 status value turns the whole line into LOG:LOG.
		// Unlike the base class, that line is still written to the stream.
		feedbackType = "LOG";
		
		switch (messageType)
		{
		case Response.FB_SUCCESS:
			feedbackType = "OK";
			break;
		case Response.FB_FAILURE:
			feedbackType = "FAILED";
			break;
		case Response.FB_TERMINATE:
			feedbackType = "TERMINAL";
			break;
		case Response.FB_TRACE:
			feedbackType = "Trace";
			break;
		case Response.FB_IGNORE:
			feedbackType = "LOG";
			break;
		case FB_INPUT:
			feedbackType = "input";
			break;
		case FB_REDACTION_ID:
			feedbackType = "redactionId";
			break;
		case FB_PAGECOUNT_END:
			feedbackType = "pageCountComplete";
			break;
		case FB_PAGECOUNT:
			feedbackType = "pageCount";
			break;
		default:
			if (messageType >= 0 && messageType <= 100 && messageClass == MES_STATUS)
				feedbackType = messageType + "";
			else
				feedbackClass = "LOG";
			break;
		}
		
		// In plain mode only the message is escaped and the line ends in CRLF. If either header
		// set is encoded, the whole line, including its CRLF, goes through FeedbackEncoder.
		if (!partHeaders.isEncoded() && !super.partContent.isEncoded())
		{
			writeText(feedbackClass);
			writeText(":");
			writeText(feedbackType);
			writeText(":");
			writeText(BoolParser.escape(message));
			writeNewline();
		}
		else
		{
			String feedbackText = feedbackClass + ":" + feedbackType + ":" + message + "\r\n";
			
		    writeText(FeedbackEncoder.encode(feedbackText));
		}
		
		// Every feedback line is flushed.
		output.flush();
	}
	
	protected void writeHeaderEnd()
		throws IOException
	{
		output.write("\r\n\r\n".getBytes());
	}
	
	@Override
	protected void writeNewline()
		throws IOException
	{
		// CRLF, as MIME framing needs, instead of the base class's \n.
		output.write("\r\n".getBytes());
	}
	
}
