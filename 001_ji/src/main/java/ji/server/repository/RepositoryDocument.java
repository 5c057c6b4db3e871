package ji.server.repository;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Date;

/**
 * A document fetched from a document repository.
 */

public interface RepositoryDocument {

	public Date getLastModified();
	
	/**
	 * Returns the mime type of the resource in this document.
	 * 
	 * @return the mime-type of the document
	 */
	public String getContentType();
	
	/**
	 * Returns the length of this resource in bytes.
	 * 
	 * @return the content length of this document (in bytes)
	 */
	public long getContentLength();
	
	/**
	 * The value of the E-Tag, if one is available.
	 * 
	 * @return the E-Tag
	 */
	public String getEtag();
	
	public String getFileName();
	
	/**
	 * Writes the contents of this document to the specified output stream.
	 * 
	 * @param out the stream to write to
	 * @return the number of bytes written to the OutputStream
	 * @throws IOException if an I/O error occurs
	 */
	public long writeTo(OutputStream out) throws IOException;
	
	public boolean isAvailable();
	
	public void close();
	
	public void readFrom(InputStream in) throws IOException;
	
	public int getVersion();
	
	public RepositoryDocument getPart(int ref) throws IOException;
		
	public String getTitle();
	
	public int readBytes(long offset, byte[] buffer, int bufferOffset, int length) throws IOException;

	public void writeBytes(byte[] bytes, int offset, int length) throws IOException;
	
	public void finish();
	
	public String getDisplayName();

	public String getLanguage();
	
	public String getDescription();
	
	public String getUniqueId();
	
	public URL getUrl(); 
		
}
