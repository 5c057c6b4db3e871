package ji.streamer.cache;

import java.io.File;
import java.io.IOException;

import pdf.splitter.ResourceWriter;

/**
 * Governs the organization and lifecycle of persistent resources associated
 * with a document.
 * 
 */
public interface DocumentStore extends ResourceWriter, CachedDocument {

	/**
	 * Given some path corresponding to a file to which a resource or tile image
	 * might be written, returns null if that file should not be written, or a
	 * <code>java.io.File</code> pointer to that file, if the store is still open
	 * for such tiles. File may or may not exist.
	 * 
	 * @param relativeResourcePath
	 *          path of the resource relative to the store
	 */
	public File getResourceFile(String relativeResourcePath) throws IOException;

	/**
	 * Given some path corresponding to a file to which a resource or tile image
	 * might be written, deletes that file if it exists in writable form AND if
	 * the store is still open for such tiles.
	 * 
	 * @param relativeResourcePath
	 *          path of the resource relative to the store
	 */
	public void deleteResource(String relativeResourcePath) throws IOException;

	/**
	 * Given some path corresponding to a file to which some file might be
	 * written, returns null if that file should not be written, or a
	 * <code>java.io.File</code> handle to that file, if the file is writeable.
	 * File may or may not exist.
	 * 
	 * @param relativeResourcePath
	 *          path of the resource relative to the store
	 */
	public File getStaticResourceFile(String relativeResourcePath)
			throws IOException;

	/**
	 * Given some path corresponding to a file to which some resource might be
	 * written, deletes that file if it exists in writable form.
	 * 
	 * @param relativeResourcePath
	 *          path of the resource relative to the store
	 */
	public void deleteStaticResource(String relativeResourcePath)
			throws IOException;

	/**
	 * Given some path corresponding to a file to which a page image has been
	 * converted, returns null if that page should not or cannot be written,
	 * given the document, or a <code>java.io.File</code> pointer to that file
	 * which will contain a properly formatted raw image file.
	 * 
	 * @param page
	 *          page number
	 * @param compressed
	 *          whether the compressed form is wanted
	 */
	public File getPageFile(int page, boolean compressed) throws IOException;

	/**
	 * Given some path corresponding to a file to which a page image has been
	 * converted, deletes that file if it exists in writable form.
	 * 
	 * @param page
	 *          page number
	 */
	public void deletePage(int page) throws IOException;
	
	/**
	 * Thumbnail counterpart of getPageFile that returns the file for one page at one size. The
	 * file may or may not exist.
	 */
	public File getThumbnailFile(int page,int size) throws IOException;

	/**
	 * Thumbnail counterpart of deletePage, acting on one page at one size.
	 */
	public void deleteThumbnail(int page,int size) throws IOException;

	/**
	 * Waits until no reading or writing of the store is in progress, then
	 * deletes the store's files.
	 * 
	 * @return <code>true</code> if the files were deleted; <code>false</code>
	 *         if the wait timed out or a deletion failed
	 */
	public boolean deleteWhenIdle();

	/** The cached copy of the document itself. */
	public File getDocumentFile() throws IOException;

	/**
	 * Disposes of this cached document in memory.
	 */
	public void release();

}
