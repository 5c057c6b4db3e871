/*
 * Writes a plain, non-multipart response straight to one output stream. Status, completion and
 * data messages each become one "Class:Type:text" line written through sendFeedback, while log
 * lines and unmatched types go to the logger instead. setHeaders picks the escaping: unencoded or
 * null headers escape only the message with BoolParser, and encoded headers pass the whole line
 * through FeedbackEncoder. The part methods writePart, setPartHeaders and finish do nothing here
 * and are left to MultipartResponse.
 */
package ji.server.response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.StringTokenizer;

import ji.logging.jiLogger;
import ji.net.multipart.PartHeaders;
import view.util.BoolParser;
import view.util.FeedbackEncoder;
import view.util.StringUtil;
import startji.logging.jiLogManager;

/**
 * The Response interface is used to emit content that may be either a multipart
 * response, or a simple non-chunked stream output.  This class codifies the parts
 * of the Response interface.
 */
public class BaseResponse
	implements Response
{
	/**
	 * Target of every write; flushStream returns early on null, while the write methods do not
	 * check it.
	 */
	protected OutputStream output;
	protected jiLogger logger;
	/**
	 * Written once by writeHeaders; in this class nothing assigns it, and only
	 * MultipartResponse.setHeaders does.
	 */
	protected PartHeaders partContent;
	/**
	 * True escapes only the message with BoolParser. False, which holds until setHeaders runs,
	 * passes the whole line through FeedbackEncoder.
	 */
	protected boolean encodeFeedback;
	/**
	 * When set, log also sends each message as a MES_LOG feedback line.
	 */
	private boolean feedbackEnabled;
	protected boolean started;
	protected boolean headersWritten;
	/**
	 * Set by markClosed and read by isOpen.
	 */
	protected boolean closed;
	
	public BaseResponse(OutputStream output)
	{
	    this.output = output;
	    feedbackEnabled = false;
	    encodeFeedback = false;
	    started = false;
	    headersWritten = false;
	}

	@Override
	public void setHeaders(PartHeaders headers)
	{
		// Null headers count as unencoded, so messages get BoolParser escaping.
		if (headers != null)
			encodeFeedback = !headers.isEncoded();
		else
			encodeFeedback = true;
	}

	@Override
	public void setPartHeaders(PartHeaders headers)
	{
	}
	
	@Override
	public void sendMessage(int messageClass, int messageType, String message)
		throws IOException
	{
		sendFeedback(messageClass,messageType,message);
	}

	@Override
	public void sendStatus(int statusType, String message)
		throws IOException
	{
		sendFeedback(MES_STATUS,statusType,message);
	}

	@Override
	public void sendLog(int statusType, String message)
		throws IOException
	{
	}
	
	/**
	 * Builds a "Class:Type:message" line. For example, sendStatus(FB_SUCCESS, "done") gives
	 * "Status:OK:" plus the escaped text. Only lines flagged isServerGoing reach the stream; the
	 * rest go to the logger.
	 */
	protected void sendFeedback(int messageClass, int messageType, String message)
		throws IOException
	{
		// Send the message to the client connected to 
		// our output stream.
		if (jiLogManager.isTrace())
			System.out.println(getClass().getName() + ".sendFeedback(): messageClass=" + messageClass + "; messageType=" + messageType + "; message=" + message);
		
		String feedbackClass = null;
		String feedbackType = null;
		boolean isServerGoing = false;
		boolean isOutput = false;
		
		// Unknown classes fall into Status. Only Status, Completion and data lines can reach the
		// stream, and LOG lines never do.
		switch (messageClass)
		{
		case MES_STATUS:
		default:
			feedbackClass = "Status";
			isOutput = true;
			break;
		case MES_COMPLETION:
			feedbackClass = "Completion";
			isOutput = true;
			break;
		case MES_DATA:
			feedbackClass = "data";
			isOutput = true;
			break;
		case MES_LOG:
			feedbackClass = "LOG";
			break;
		}
		
		// These defaults remain when messageType matches no case and is not a 0 to 100 status
		// value, so such lines are only logged.
		feedbackType = "LOG";
		isServerGoing = false;
		
		switch (messageType)
		{
		case FB_SUCCESS:
			feedbackType = "OK";
			isServerGoing = isOutput;
			break;
		case FB_FAILURE:
			feedbackType = "FAILED";
			isServerGoing = isOutput;
			break;
		case FB_URL:
			feedbackType = "URL";
			isServerGoing = isOutput;
			break;
		case FB_TERMINATE:
			feedbackType = "TERMINAL";
			isServerGoing = isOutput;
			break;
		// FB_IGNORE and FB_TRACE never reach the stream, whatever the class.
		case FB_IGNORE:
			feedbackType = "LOG";
			break;
		case FB_TRACE:
			feedbackType = "Trace";
			break;
		case FB_REDACTION_ID:
			feedbackType = "redactionId";
			isServerGoing = isOutput;
			break;
		default:
			// Progress values: sendStatus(42, "x") gives type "42" and is sent, while
			// sendMessage(MES_COMPLETION, 42, "x") keeps type LOG and goes only to the logger.
			if (messageType >= 0  && messageType <= 100 && messageClass == MES_STATUS)
			{
				feedbackType = messageType + "";
				isServerGoing = isOutput;
			}
			break;
		}
		
		String feedbackText = null;
		
		if (encodeFeedback)
		{
			// An empty message skips escaping, and the line ends in a bare colon, as in
			// "Status:OK:".
			if (StringUtil.isEmptyString(message))
				feedbackText = feedbackClass + ":" + feedbackType + ":";
			else
				feedbackText = feedbackClass + ":" + feedbackType + ":" + BoolParser.escape(message);
		}
		else
		{
			if (StringUtil.isEmptyString(message))
				feedbackText = feedbackClass + ":" + feedbackType + ":";
			else
			    feedbackText =  FeedbackEncoder.encode(feedbackClass + ":" + feedbackType + ":" + message);
		}
		
		// A sent line ends with a single \n and is not flushed here.
		if (isServerGoing)
		{
			// Log the feedback text being sent...
			if (jiLogManager.isTrace())
				log(feedbackText);
			
			writeText(feedbackText);
			writeNewline();				
		}
		else
		{
		    if (logger != null)
		        logger.log(feedbackText);
		}
	}
	
	@Override
	public void writeString(String content)
		throws IOException
	{
		// No charset is given, so the platform default charset is used.
		byte[] encoded = content.getBytes();
		writeBytes(encoded,encoded.length);
	}
	
	@Override
	public void writeBytes(byte[] bytes, int length)
		throws IOException
	{
		// Every write through this path flushes, unlike writeRaw.
		writeAndFlush(bytes, 0,length);
	}
	
	@Override
	public void writeAndFlush(byte[] bytes, int offset, int length)
		throws IOException
	{
		output.write(bytes, offset, length);
		output.flush();
	}
	
	@Override
	public void writePart(PartHeaders headers, InputStream input)
		throws IOException
	{
	}
	
	protected void writeNewline()
		throws IOException
	{
		// A plain \n; MultipartResponse overrides this with \r\n.
		output.write("\n".getBytes());
	}

	protected void writeText(String text)
		throws IOException
	{
		if (text == null)
			return;
		
		output.write(text.getBytes());
	}

	@Override
	public void finish()
		throws IOException
	{
	}

	@Override
	public void flushStream()
		throws IOException
	{
		if (output == null)
			return;
		
		output.flush();
	}

	@Override
	public void writeRaw(byte[] data, int offset, int length)
		throws IOException
	{
		output.write(data, offset, length);
	}

	@Override
	public String getBoundary()
	{
		return (null);
	}

	@Override
	public void setFeedbackEnabled(boolean enabled)
	{
		feedbackEnabled = enabled;
	}

	@Override
	public void setLogger(jiLogger logger)
	{
		this.logger = logger;
	}

	@Override
	public void log(String message)
	{
		try
		{
			if (logger != null)
				logger.log(message);
			
			// The message is escaped before sendFeedback. Because MES_LOG lines are never output,
			// sendFeedback then hands the line to the logger.
			if (feedbackEnabled)
				sendFeedback(MES_LOG, FB_IGNORE, BoolParser.escape(message));
		}
		catch (IOException ex)
		{
			if (logger != null)
				logger.log("Unable to send feedback to client", ex);
		}
	}

    @Override
    public void log(String summary, Throwable exception)
    {
    	if (logger != null)
    		logger.log(summary, exception);
    	
        try
        {
	    	ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			exception.printStackTrace(new PrintStream(buffer));
			buffer.flush();
			
			// Splitting on CR and LF gives one feedback line per stack frame. The tokenizer skips
			// empty tokens, so blank lines are dropped.
			StringTokenizer st = new StringTokenizer(buffer.toString(), "\r\n");
			buffer.close();
			
			while (st.hasMoreTokens())
				sendFeedback(MES_LOG, FB_IGNORE, BoolParser.escape(st.nextToken()));
        }
        catch (IOException ex)
        {
            if (logger != null)
            	logger.log("Unable to send feedback to client", ex);
        }
    }

	@Override
	public void markClosed()
	{
		this.closed = true;
	}

	@Override
	public boolean isOpen()
	{
		return (!this.closed);
	}

	@Override
	public void writeHeaders() throws IOException {
		// Headers are written at most once. The flag is set before the write, so a failed write is
		// not tried again.
		if (this.headersWritten)
			return;
		
		this.headersWritten = true;
		
		// Nothing is written unless partContent has been set.
		if (partContent != null)
			partContent.write(output);
	}

}
