package ji.server.burner;

import java.io.IOException;
import java.io.InputStream;

/**
 * Storage for a burn resource.
 */
public interface BurnResourceStore 
{
	/**
	 * Returns true if the resource is presently stored.
	 */
	public boolean isStored();
	
	
	/**
	 * Returns true if the resource has been deleted somehow.
	 */
	public boolean isDeleted();
	
	
	/**
	 * Returns true if the resource is empty.
	 */
	public boolean isEmpty();
	
	
	
	/**
	 * Returns true if the resource store is configured/created in a valid way.
	 */
	public boolean isValid();
	
	
	/**
	 * Returns a String that indicates where this resource lives.
	 */
	public String getStoragePath();
	
	
	/**
	 * True if this implementation stores transiently.
	 */
	public boolean isTransient();
	
	/**
	 * Writes the resource to the store.
	 */
	public boolean storeStream (String aFileName, InputStream aStream, long aContentLength,  String aContentType)
		throws java.lang.IllegalStateException, java.io.IOException;
	
	/**
	 * Returns true if this implementation supports non-local resources.
	 */
	public boolean isRemote();
}
