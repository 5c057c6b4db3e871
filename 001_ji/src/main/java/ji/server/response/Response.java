package ji.server.response;

import java.io.IOException;
import java.io.InputStream;

import ji.io.StreamSink;
import ji.logging.jiLogger;
import ji.net.multipart.PartHeaders;

/**
 * The Response interface is used to emit content that may be either a multipart
 * response, or a simple non-chunked stream output.
 */
public interface Response
	extends jiLogger, StreamSink
{
	/**
	 * Message classes. Implementations treat any other value as MES_STATUS.
	 */
	public static final int MES_STATUS = 11;
	public static final int MES_LOG = 12;
	public static final int MES_COMPLETION = 10;
	public static final int MES_DATA = 13;
	
    /**
     * Feedback types. All lie outside 0..100, which implementations read as numeric progress. New
     * codes must stay outside that range and must be distinct, since they are switch labels.
     */
    public final static int FB_PAGECOUNT_END = -105;
    public final static int FB_PAGECOUNT = -104;
    public final static int FB_INPUT = -103;
    public final static int FB_REDACTION_ID = -102;
	public final static int FB_TERMINATE = -200;
	public final static int FB_TRACE = -998;
	public final static int FB_URL = -101;
	/**
	 * 200 lies outside the progress range and maps to OK.
	 */
	public final static int FB_SUCCESS = 200;
	public final static int FB_FAILURE = -100;
	public final static int FB_IGNORE = 999;
	
	/**
	 * Obtain the string that identifies the separation between
	 * multi-part response parts.
	 */
	String getBoundary();

	/**
	 * Provide additional information about the overall response, including information
	 * that will be set as response/part headers written by this object.
	 */
	void setHeaders(PartHeaders headers);

	/**
	 * This method writes out any header required by the implementing class.  This supports the
	 * creation of multipart data responses and ensures that headers that would by default be
	 * written when data is first written out are deferred until much later
	 */
	void writeHeaders()
		throws IOException;

	/**
	 * Headers for the text part that carries feedback and writeString output in multipart
	 * responses. BaseResponse ignores them.
	 */
	void setPartHeaders(PartHeaders headers);
	
	/**
	 * Each call is written and flushed immediately.
	 */
	void writeString(String text)
		throws IOException;

	/**
	 * Send an arbitrary JetImage feedback message to the client.
	 */
	void sendMessage(int messageClass, int messageType, String message)
		throws IOException;
	
	/**
	 * Send a status message to the client.
	 * 
	 * @param statusType The feedback type of the message
	 * @param message The message to pass to the client browser
	 * 
	 * @exception IOException Thrown when a transmission error occurs sending
	 * 	the message to the client.
	 */
	void sendStatus(int statusType, String message)
		throws IOException;

	/**
	 * Send a log message to the client.
	 * 
	 * @param statusType The feedback type of the message
	 * @param message The message to pass to the client browser
	 * 
	 * @exception IOException Thrown when a transmission error occurs sending
	 * 	the message to the client.
	 */
	void sendLog(int statusType, String message)
		throws IOException;
	
	/**
	 * When streaming content, display the next part, first emitting the headers provided
	 * as a parameter
	 * 
	 * @param headers The mime headers for the particular part
	 * @param content The actual part content
	 * 
	 * @exception IOException Thrown when a transmission error occurs.
	 */
	void writePart(PartHeaders headers, InputStream content)
		throws IOException;

	/**
	 * Put the closing boundary marker on the multipart response, and finish the response
	 */
	void finish()
		throws IOException;

	/**
	 * Perform whatever actions are necessary when the provided stream is closed.
	 */
	void markClosed();
	
	/**
	 * The implementing class must indicate if it is available for writing (not
	 * in a closed state).
	 */
	boolean isOpen();
	
	/**
     * Use this method to define the object to use for logging messages.
     */
    public void setLogger(jiLogger logger);
    
    /**
     * Sets the feedback enabled flag.  This flag determines whether or not log()
     * calls generate feedback to the client or not.
     * 
     * @param enabled True to enable feedback;  false;
     */
    void setFeedbackEnabled(boolean enabled);
	
}
