package ji.server.burner;

import java.util.List;

import ji.server.control.ControlRedactionRequest;

public interface BurnTask
{	
	public int stop() throws BurnException;
	public int start() throws BurnException;
	
	public void join();
	
	public int getState() throws BurnException;
	/**
	 * Attaching a request may fail with BurnException, as do getState and stop.
	 */
	public void attach(ControlRedactionRequest request) throws BurnException;
	
	public String getRedactionUrl();
	
	public List getUploadParameters();
}
