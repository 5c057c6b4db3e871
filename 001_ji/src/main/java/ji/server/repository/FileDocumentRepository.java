/*
 * Keeps documents as flat files in one directory, which the constructor creates if needed; it
 * rejects a path that names an existing file. New ids come from nextFileName, a date stamp plus a
 * per-day counter. createDocument requires its id to be unused, while getDocument and
 * getLastModified require the file to exist. Every id goes through resolveFile, which confines it
 * to the repository directory. With the temporaryRepository setting on, shutdown deletes the
 * directory's entries.
 */
package ji.server.repository;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import ji.logging.jiLogger;
import ji.net.multipart.MimeTypes;
import ji.server.burner.BurntDocumentStore;
import ji.server.burner.BurnResourceStore;
import ji.streamer.client.ExtendedRequestContext;
import ji.streamer.client.RequestContext;
import view.util.ConfigStore;

import startji.logging.jiLogManager;

/**
 * Fetches document content from the file system together with meta data.
 */
public class FileDocumentRepository extends RepositoryBase {
	
	protected String repositoryPath;
	private String lastDate;
	private int counter;
	private boolean temporary;
	
	public FileDocumentRepository(String logSource, String docRepoPath) {
		super(logSource);
		this.repositoryPath = docRepoPath;
		File repository = new File(docRepoPath);
		if (!repository.exists()) {
			if (!repository.mkdirs()) {
				throw new IllegalStateException("Unable to create document repository path:  " + docRepoPath);
			}
		} else {
			if (!repository.isDirectory()) {
				throw new IllegalStateException("Invalid document repository path (existing filename): " + docRepoPath);
			}
		}
		this.counter = 0;
	}
	
	/**
	 * Only closes the document's file handle; the file stays on disk.
	 */
	public void release(RepositoryDocument doc, RequestContext context) {
		if (doc != null) {
			doc.close();
		}
	}
	
	/**
	 * The temporary flag is set only by initialize, so without that call nothing is deleted. After
	 * this, repositoryPath is null and ids can no longer be resolved.
	 */
	public void shutdown() {
		if (temporary) {
			File path = new File(repositoryPath);
			File[] children = path.listFiles();
			for (int i = 0; i < children.length; i++) {
				children[i].delete();
			}
		}
		repositoryPath = null;
	}

	public String newDocumentId() {
		return (new File(repositoryPath, nextFileName())).getName();
	}

	/**
	 * Create a local {@link File} with the specified filename.
	 * @param documentId
	 * @return a {@link FileDocument} wrapping the new file, or null if failed.
	 */
	public RepositoryDocument createDocument(String documentId) {
		// An IOException returns null; this includes an id that resolves outside the repository.
		// An id that already names a file throws IllegalStateException instead.
		FileDocument doc = null;
		try {
			File file = resolveFile(documentId, true);
			if (file.exists()) {
				throw new IllegalStateException("Document id already used:  " + documentId);
			}
			doc = new FileDocument(super.baseUrl, file, documentId, "application/octet-stream");
		} catch (IOException e) {
			jiLogManager.handleException(super.baseUrl, e);
		}
		return doc;
	}
	

	public boolean isModifiedSince(Object date, RequestContext context) throws IOException {
		try {
			// The date argument must be a java.util.Date. A missing file surfaces as
			// FileNotFoundException from getLastModified.
			return getLastModified(context).after((Date)date);
		} catch (FileNotFoundException e) {
			throw e;
		}
	}

	public RepositoryDocument getDocument(RequestContext context) throws IOException {
		String documentId = context.getDocumentId();
		Object modificationDate = null;
		File file = null;
		try {
			file = findFile(documentId);
		} catch (FileNotFoundException e) {
			throw e;
		}
		// The content type is derived from the file name by MimeTypes.getMimeType.
		return new FileDocument(context.getEncoding(), file, documentId, MimeTypes.getMimeType(file.getName()));
	}

	private File findFile(String documentId) throws IOException {
		return resolveFile(documentId, false);
	}

	/**
	 * With create false, a missing file throws FileNotFoundException. With create true, a missing
	 * file is returned for the caller to fill. An id of "../x" canonicalizes outside the base and
	 * is rejected, while an id resolving to the base itself passes.
	 */
	private File resolveFile(String documentId, boolean create) throws IOException {
		File file = new File(repositoryPath, documentId);
		// Reject ids that resolve outside the repository directory
		String basePath = new File(repositoryPath, "").getCanonicalPath();
		String filePath = file.getCanonicalPath();
		if (!filePath.equals(basePath) && !filePath.startsWith(basePath + File.separator)) {
			throw new FileNotFoundException("Invalid document id.");
		}
		int version = 0;
		while (true) {
			if (file.exists()) {
				// ok
			} else {
				if (create) {
					break;
				} else {
					throw new FileNotFoundException("File does not exist.");
				}
			}
			break;
		}
		return file;
	}

	public boolean isReady(RequestContext context) throws IOException {
		return true;
	}

	public String getETag(RequestContext context) {
		return null;
	}

	public boolean isShared() {
		return false;
	}

	public Date getLastModified(RequestContext context) throws IOException {
		File file = findFile(context.getDocumentId());
		return new Date(file.lastModified());
	}

	public BurnResourceStore createBurner(ExtendedRequestContext context, RepositoryDocument doc, ConfigStore config,
			jiLogger logger) {
		File jobDataPath = new File(repositoryPath);
		return new BurntDocumentStore(context, jobDataPath, logger);
	}

	public void initialize(ConfigStore config, jiLogger logger) throws Exception {
		this.temporary = config.getBoolean("temporaryRepository", false);
	}
	
	/**
	 * The stamp is year, zero-based month and day of month joined without padding, and the counter
	 * resets whenever the stamp changes. Existing files are skipped by raising the counter. The
	 * method is synchronized so concurrent callers never share a counter value. For stamp S in an
	 * empty directory, three calls give S0, S1 and S2.
	 */
	private synchronized String nextFileName() {
		String nextName = null;
		Calendar cal = Calendar.getInstance();
		StringBuffer nn = new StringBuffer();
		nn.append(cal.get(Calendar.YEAR));
		nn.append(cal.get(Calendar.MONTH));
		nn.append(cal.get(Calendar.DAY_OF_MONTH));
		String today = nn.toString();
		if (!today.equals(lastDate)) {
			lastDate = today;
			counter = 0;
		}
		nextName = lastDate + counter++;
		File file = new File(repositoryPath, nextName);
		while (file.exists()) {
			nextName = lastDate + counter++;
			file = new File(repositoryPath, nextName);
		}
		return nextName;
	}

}
