package ji.streamer.splitter;

import java.io.OutputStream;

import ji.image.PageImage;
import ji.v1event.PageListener;

import pdf.splitter.ResourceWriter;

/**
 * A document whose pages can be written out one at a time.
 */
public interface SplittableDocument
{
    /**
     * @return number of pages in the document
     */
    int getPageCount();
    
    /**
     * @param page is the page number to split
     * @param out is the output writer
     * @param resources maps resources
     * @return true if the file can be written
     */
    boolean writePage( int page, OutputStream out, ResourceWriter resources);
    
    String getPageTitle( int page);
    
    int getPageOffset( int page);
    
    /**
     * Like writePage but with an integer scale; returns whether the page was written.
     */
    boolean writeScaledPage( int page, OutputStream out, ResourceWriter resources, int scale);
    
    boolean supportsBookmarks();
    
    boolean supportsText();
    
	boolean isReady();

    void setListener( PageListener listener);

    int getPageWidth( int page);
    
    int getPageHeight( int page);

    int getPageRotation( int page);

    String getPageLabel( int page);
    
    String getPageSize( int page);

    String getPageText( int page);

    boolean isAllowed();

	/**
	 * Declared to throw any Exception, so callers must handle a failed open.
	 */
	public void open( String fileName, 
			String userName, int pageMode, boolean snapshot)
	throws Exception;
	
    PageImage renderPage( int page);
}
