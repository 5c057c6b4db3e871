package ji.server.http;

import java.io.IOException;
import java.io.PipedInputStream;

/**
 * Piped input whose flag decides whether close really closes. toString reports a set flag as
 * "response", the reverse of the output side.
 */
class DirectionalPipedInputStream extends PipedInputStream {
	
	private boolean requestSide;
	
	public DirectionalPipedInputStream(boolean requestSide)
	{
		this.requestSide = requestSide;
	}
	
	public String toString()
	{
		return "jiPipedInputStream:  " + (requestSide ? "response" : "request");
	}
	
	public void close() throws IOException
	{
		// when the flag is set the pipe is really closed;
		// otherwise only threads waiting on this stream are woken up
		if (requestSide)
		{
			super.close();
		}
		else
		{
			synchronized (this)
			{
				notifyAll();
			}
		}
	}
}
