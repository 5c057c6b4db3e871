package ji.server.http;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * Piped output connected to its reader at construction. Every instance created in this package
 * passes true, so close always really closes.
 */
class DirectionalPipedOutputStream extends PipedOutputStream {
	private boolean requestSide;
	
	public DirectionalPipedOutputStream(boolean requestSide, PipedInputStream target) throws IOException
	{
		super(target);
		
		this.requestSide = requestSide;
	}
	
	public String toString()
	{
		return "jiPipedOutputStream: " + (requestSide ? "request" : "response");
	}
	
	public void close() throws IOException
	{
		// if i am the request side, i can be closed
		// if i am the response side, i cannot be closed
		if (requestSide)
		{
			super.close();
		}
		else
		{
			synchronized(this)
			{
				notifyAll();
			}
		}
	}
}
