package ji.streamer.cache;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

/**
 * The access interface for cached documents
 */
public interface CachedDocument {
	/** Returns true if the document needs to be written to disk */
	public boolean isDocumentWritable() throws IOException;
	
	/**
	 * Get the document file
	 * 
	 * @return File holding a copy of the document
	 */
	public File acquireDocumentFile() throws IOException;
	
	/**
	 * Release documentFile, notifies and decrements the reader count.
	 * 
	 * @throws IOException
	 */
	public void releaseDocument() throws IOException;
	
	/**
	 * Get a stream to which the document can be written
	 * 
	 * @return OutputStream to which the cached source document can be written
	 */
	public OutputStream getDocumentOutputStream() throws IOException;
	
	/**
	 * The document has finished being written to disk
	 */
	public void finishedWritingDocument() throws IOException;
	
	/**
	 * Is this document split up into multiple "parts"?
	 */
	public boolean hasFirstPart() throws IOException;
	
	/**
	 * Iterator for reading multi part files
	 */
	public PartFileCursor iteratePartFiles() throws IOException;
	
	/**
	 * Iterator for writing multi part files
	 */
	public OutputStreamIterator iteratePartOutputs();
	
	/**
	 * Get file for static data
	 * 
	 * @throws IOException
	 */
	public File getStaticDataFile() throws IOException;
	
	/**
	 * get the document info from the info file
	 * 
	 * @return the cached document info for the given document
	 */
	public SerializableDocumentMeta getDocumentInfo();
	
	/**
	 * Ask the back store to store the document info for the document
	 * 
	 * @param docInfo
	 *            the document info to store
	 */
	public void cacheDocumentInfo(SerializableDocumentMeta docInfo);
	
	/** Returns true if any significant read or write operation is being performed on the cache */
	public boolean isBusy();
	
	/** Update the timestamp of the cached document */
	public void touchDocument() throws IOException;
	
	/** Returns timestamp of cached document */
	public long getLastModified() throws IOException;
	
	/** Returns size of cached document */
	public long getSize() throws IOException;
	
	/**
	 * OutputStream Iterator for writing document parts
	 */
	public interface OutputStreamIterator extends Iterator {
		/**
		 * Opens the stream for the current part, or returns the one already open. Valid only after
		 * next() has moved to a part.
		 */
		public OutputStream getOutputStream() throws IOException;
		
		/**
		 * Releases the current part's write claim so readers waiting for that part can go on.
		 */
		public void finishPart() throws IOException;
	}
	
	/**
	 * Iterator for reading document parts.
	 */
	public interface PartFileCursor extends Iterator {
		/**
		 * Returns the current part's file, waiting while it is being written. Each non-null result
		 * must be paired with releasePart.
		 */
		public File getFile() throws IOException;
		
		/**
		 * Releases one use taken by getFile.
		 */
		public void releasePart() throws IOException;
		
		/**
		 * Name of the current part's file.
		 */
		public String getName() throws IOException;
	}
}
