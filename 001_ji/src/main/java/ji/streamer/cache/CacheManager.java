package ji.streamer.cache;

import java.util.List;

/**
 * Interface yielding access to document cache
 */
public interface CacheManager {
	/** Returns all document names in the cache */
	public List getDocumentNames();
	
	/**
	 * Get document with name and caching support
	 * 
	 * @return an interface to access the cached document
	 */
	public CachedDocument getDocument(String name);
	
	/** Returns basic information about the cached document */
	public DocumentInfo getDocumentInfo(String name, boolean reload);
	
	/** Removes the document from the cache and deletes its files; returns true if they were deleted */
	public boolean removeDocument(String nameOrUrl);
	
	/**
	 * Clears the cache
	 */
	public void clearAll();
	
	/**
	 * Initialize a storage for the document and open it for putting data in the cache
	 * 
	 * @param name
	 * 
	 * @return an interface to access the cached document
	 */
	public DocumentStore openCache(String name);
}
