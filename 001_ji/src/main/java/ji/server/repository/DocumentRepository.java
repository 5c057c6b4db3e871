package ji.server.repository;

import java.io.IOException;
import java.util.Date;

import ji.logging.jiLogger;
import ji.server.burner.BurnResourceStore;
import ji.streamer.client.ExtendedRequestContext;
import ji.streamer.client.RequestContext;
import view.util.ConfigStore;

/**
 * Contract for a document store that the server reads documents from and writes uploads to.
 * Documents handed out here should be passed back to release once a request is done with them.
 */
public interface DocumentRepository {

	/**
	 * FileDocumentRepository reads temporaryRepository here. If this call is skipped, shutdown
	 * never deletes its files.
	 */
	public void initialize(ConfigStore config, jiLogger logger) throws Exception;
	
	/**
	 * Releases the resources held by this repository.
	 */
	public void shutdown();
	
	/**
	 * Get a new resource id suitable for use for creating a new document.
	 * The returned value should be passed to {@link #createDocument(String)}
	 */
	public String newDocumentId();

	/**
	 * Creates a new resource repository resource for a document identified by docId.
	 * The returned {@link RepositoryDocument} will be used by the server once the content
	 * for the resource has been uploaded from the client.
	 * 
	 * @param docId
	 * @throws IllegalArgumentException
	 * @throws IOException
	 */
	public RepositoryDocument createDocument(String docId) throws IllegalArgumentException, IOException;
	
	/**
	 * Gets a {@link RepositoryDocument} wrapping the document identified by {@link RequestContext#getDocumentId()}.
	 * @param context
	 * @throws IOException
	 */
	public RepositoryDocument getDocument(RequestContext context) throws Exception;

	/**
	 * Release resources held by a document.
	 * @param doc
	 * @param context
	 */
	public void release(RepositoryDocument doc, RequestContext context);

	/**
	 * Returns true if the document as identified by documentId has changed after the specified date.
	 * @param date
	 * @param context
	 * @throws IOException
	 */
	public boolean isModifiedSince(Object date, RequestContext context) throws IOException;

	/**
	 * Returns true if the document repository is ready to to process requests.
	 * @throws IOException 
	 */
	public boolean isReady(RequestContext context) throws IOException;

	/**
	 * An opaque hash identifying the current document.
	 */
	public String getETag(RequestContext context);

	/**
	 * Returns true if documents resolved are stored in a shared repository.
	 */
	public boolean isShared();

	/**
	 * Get the date/time the document was updated in the document store.
	 * @param context
	 * @throws IOException
	 */
	public Date getLastModified(RequestContext context) throws IOException;

	/**
	 * Create a {@link BurnResourceStore} for burner job data.
	 * @param context
	 * @param doc
	 * @param config
	 * @param logger
	 * @throws IOException
	 */
	public BurnResourceStore createBurner(ExtendedRequestContext context, RepositoryDocument doc, ConfigStore config, jiLogger logger) throws IOException;
	
}
