package ji.streamer.cache;

import java.util.HashMap;

/**
 * Basic facts about a cached document, as returned by CacheManager.getDocumentInfo. getData
 * returns the object these values were built from.
 */
public interface DocumentInfo {
	/** Returns object from which DocumentInfo is constructed */
	public Object getData();
	
	/** Returns title of the document */
	public String getTitle();
	
	/** Returns timestamp of the document */
	public long getTimestamp();
	
	/** Returns path of the document */
	public String getPath();
	
	/** True if information is valid */
	public boolean isValid();
	
	/** Returns number of pages in the document */
	public int getPageCount();
	
	/** Returns encryption status of the document */
	public boolean isEncrypted();
	
	/** Returns lock status of the document */
	public boolean isLocked();
	
	/** Returns a map of document properties */
	public HashMap getProperties();
	
	/** Returns true if the document is read only */
	public boolean isReadOnly();
	
	/** Returns mime type of the document */
	public String getMimeType();
	
	/** Returns true if the document may be printed */
	public boolean isPrinted();
	
	/** Returns true if the document is secured */
	public boolean isSecure();
	
	/** Returns the url associated to the document */
	public String getUrl();
	
	/** Returns the name of the document */
	public String getName();
	
	/** Returns the description of the document */
	public String getDescription();
	
	/** Returns the source of the document */
	public String getSource();
}
