package ji.server.burner;

import java.util.List;

import ji.server.control.ControlRedactionRequest;

public interface BurnTask
{	
	public int getPriority() throws BurnException;
	public int getAttempts() throws BurnException;
	
	public void cancel();
	
	public int getCount() throws BurnException;
	/**
	 * Attaching a request may fail with BurnException, as do the count and priority getters.
	 */
	public void attach(ControlRedactionRequest request) throws BurnException;
	
	public String getName();
	
	public List getItems();
}
