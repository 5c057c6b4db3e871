package ji.streamer.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;

import ji.logging.jiLogger;
import ji.secure.EncryptionFilterInputStream;
import ji.secure.EncryptionFilterOutputStream;

import startji.logging.jiLogManager;

/**
 * Methods for retrieving and caching the files of one document, guarding them against concurrent reading and
 * writing.
 */
public abstract class DocumentCache implements DocumentStore {
	/** Default depth of cache dir structure */
	public static int defaultDepth = 6;
	
	/** Document id which this cache relates to */
	private final String documentId;
	
	/** List of page resources that are currently being written out */
	private final List pageResourcesWriting = new ArrayList();
	
	/** List of all pages that are being written out */
	private final List pagesWriting = new ArrayList();
	
	/** List of all multipart document parts that are being written out */
	private final List partsWriting = new ArrayList();
	
	/** List of pending items */
	private final List pendingItems = new ArrayList();
	
	/** List of all document thumbs being written out */
	private final List thumbsWriting = new ArrayList();
	
	/** List of all static resources being written out */
	private final static List staticResourcesWriting = new ArrayList();
	
	/** True while deleteWhenIdle is waiting for the cache to become idle */
	private volatile boolean cleaning = false;
	
	/** True when the whole document is being written out */
	private volatile boolean documentWriting = false;
	
	/** Number of threads currently using cached document */
	private volatile int readerCount = 0;
	
	/** True when the static data file for the document is busy */
	private volatile boolean resourceBusy = false;
	
	/** True when the meta data for the document is being written out */
	private volatile boolean metaWriting = false;
	
	/** True when the meta data for the document is being used */
	private volatile boolean documentInUse = false;
	
	/** Map file name to usage count, for page resource files */
	private final HashMap pageResourceUsage = new HashMap();
	
	/** Map page name to usage count, for page files */
	private final HashMap pageUsage = new HashMap();
	
	/** Map part file name to usage count, for document parts */
	private final HashMap partUsage = new HashMap();
	
	/** Map file name to usage count, for pending items */
	private final HashMap pendingUsage = new HashMap();
	
	/** Map file name to usage count, for thumbail files */
	private final HashMap thumbUsage = new HashMap();
	
	/** Lock object for synchronized */
	private final Object lock = new Object();
	
	/** Whether document should be held enc/dec */
	protected final boolean encrypted;
	
	/** Logger for cache messages */
	private final jiLogger logger;
	
	/** Key passed on when reading the document info */
	private final String encryptionKey;

	/** Returns true if any significant read or write operation is being performed on the cache */
	public synchronized boolean isBusy() {
		// Counts every flag, reader count, usage map and write list the cache keeps for the
		// document itself. partsWriting, partUsage and staticResourcesWriting are not checked, so
		// part files and static resources never make the cache report busy.
		return (this.cleaning || this.documentWriting || this.readerCount > 0 || this.metaWriting || this.documentInUse
				|| this.pageUsage.size() > 0 || this.pageResourceUsage.size() > 0 || this.thumbUsage.size() > 0
				|| this.pagesWriting.size() > 0 || this.pageResourcesWriting.size() > 0 || this.thumbsWriting.size() > 0
				|| this.pendingUsage.size() > 0 || this.pendingItems.size() > 0);
	}

	/**
	 * Constructor
	 * 
	 * @param id
	 *            The document id
	 * @param encrypted
	 *            If true then encrypt and decrypt the files
	 * @param logger
	 *            the logger
	 * @param encryptionKey
	 *            key passed on when reading the document info
	 */
	public DocumentCache(String id, boolean encrypted, jiLogger logger, String encryptionKey) {
		// Set the id, whether to encrypt or not and the logger
		this.documentId = id;
		// The encrypted flag decides whether the streams this cache opens wrap the file in the
		// encryption filters. The key is only handed on when the document info is read.
		this.encrypted = encrypted;
		this.logger = logger;
		this.encryptionKey = encryptionKey;
	}

	/**
	 * Get the dir for the document (i.e. everything);
	 * 
	 * @return Root file for the document
	 * @throws IOException
	 */
	public abstract File getRootFile() throws IOException;

	/**
	 * Get a file for a page resource
	 * 
	 * @param resourceName
	 *            name of the resource
	 * @return handle to the page resource file
	 * @throws IOException
	 */
	public abstract File pageResourceFile(String resourceName) throws IOException;

	/**
	 * Get a file for a static resource
	 * 
	 * @param resourceName
	 *            name of the resource
	 * @return handle to the page resource file
	 * @throws IOException
	 */
	public abstract File staticResourceFile(String resourceName) throws IOException;

	/**
	 * Get the file handle for the document part
	 * 
	 * @return handle to the document part file
	 * @throws IOException
	 */
	public abstract File partFile(int partNumber) throws IOException;

	/**
	 * Get the filename for this document part
	 * 
	 * @param partNumber
	 *            the number of the document part
	 * @throws IOException
	 */
	public abstract String partFileName(int partNumber) throws IOException;

	/**
	 * Get the file handle for the document page
	 * 
	 * @param pageNumber
	 *            number of the page whose data you want
	 * @return handle to the page data file
	 * @throws IOException
	 */
	public abstract File pageFile(int pageNumber) throws IOException;

	/**
	 * Get the file handle for the document page
	 * 
	 * @param pageNumber
	 *            number of the page whose data you want
	 * @param finalPath
	 *            return the final path or the temp path
	 * @return handle to the page data file
	 * @throws IOException
	 */
	public abstract File getOrCreatePageFile(int pageNumber, boolean finalPath) throws IOException;

	/**
	 * Get the file handle for the thumb at the document page
	 * 
	 * @param pageNumber
	 *            number of the page whose thumb you want
	 * @param thumbSize
	 *            the size of the thumb
	 * @return handle to the thumb file
	 * @throws IOException
	 */
	public abstract File thumbFile(int pageNumber, int thumbSize) throws IOException;

	/**
	 * Get the file that is the source document
	 * 
	 * @return the document file
	 */
	public abstract File getDocumentFile() throws IOException;

	/**
	 * Get the file holding the static data for the document
	 * 
	 * @return the static data file
	 */
	public abstract File getIndexFile() throws IOException;

	/**
	 * Get the file holding the meta data of the document
	 * 
	 * @return the meta data file
	 */
	public abstract File getMetaDataFile() throws IOException;

	/**
	 * The thumbnail has finished being written
	 * 
	 * @param thumbNumber
	 *            number of the thumbnail, starting from 1
	 * @param thumbSize
	 *            the size of the thumbnail
	 */
	public void finishedWritingThumb(int thumbNumber, int thumbSize) throws IOException {
		// Removing the key and notifying on the same list wakes readers looping in
		// getThumbnailFile and a second writer waiting in getThumbOutputStream. A key that is not
		// in the list is ignored, so a second call has no effect.
		synchronized (this.thumbsWriting) {
			String resourceKey = thumbKey(this.documentId, thumbSize, thumbNumber);
			if (this.thumbsWriting.contains(resourceKey)) {
				this.thumbsWriting.remove(resourceKey);
				this.thumbsWriting.notifyAll();
			}
		}
	}

	/**
	 * Sizes up to 20 leave the size off the key. For document "d" and thumb 3 this gives "d_3" at
	 * size 20 but "d_3_100" at size 100, so all sizes of 20 or less share one write claim and one
	 * usage count.
	 */
	private String thumbKey(String documentStoreKey, int thumbSize, int thumbNumber) {
		String key = documentStoreKey + "_" + thumbNumber;
		if (thumbSize > 20) {
			key += "_" + thumbSize;
		}
		return key;
	}

	/**
	 * Get an output stream to which the thumbnail can be written
	 * 
	 * @param thumbNumber
	 *            the number of the thumbnail, starting from 1
	 * @param thumbSize
	 *            the size of the thumbnail
	 * @return output stream to which the thumbnail can be written
	 */
	public OutputStream getThumbOutputStream(int thumbNumber, int thumbSize) throws IOException {
		// If being cleaned then don't do anything
		if (this.cleaning) {
			return null;
		}
		// Only one thread should be writing out a thumbail
		OutputStream result = null;
		// ask if we may begin writing the thumb to disk
		synchronized (this.thumbsWriting) {
			// The first caller to add the key becomes the writer. A caller that finds the key
			// already present waits for one notification on this list and then returns null
			// instead of writing.
			if (this.thumbsWriting.contains(thumbKey(this.documentId, thumbSize, thumbNumber))) {
				try {
					this.thumbsWriting.wait();
					return null;
				} catch (InterruptedException ex) {
					this.logError("", ex);
				}
			} else {
				this.thumbsWriting.add(thumbKey(this.documentId, thumbSize, thumbNumber));
			}
		}
		// We now know we can write it out
		File target = this.thumbFile(thumbNumber, thumbSize);
		// A null file from thumbFile opens no stream, but the key stays claimed.
		if (target != null) {
			if (!target.getParentFile().exists() && !target.getParentFile().mkdirs()) {
				throw new IOException("couldn't create tempdir for thumbs");
			}
			// Open the thumb file, encrypting if required
			try {
				// Open failures return null rather than throwing. Whenever this method added the
				// key, the caller owns that claim and must release it with finishedWritingThumb,
				// even on a null result. Until then readers of that thumb block in
				// getThumbnailFile.
				result = new FileOutputStream(target);
				if (this.encrypted) {
					// Bytes reach disk through the encryption filter, so whoever reads the file
					// must undo the same filter.
					result = new EncryptionFilterOutputStream(result);
				}
			} catch (FileNotFoundException ex) {
				result = null;
			} catch (Exception ex) {
				result = null;
			}
		}
		return result;
	}

	/**
	 * Checks if the thumbnail needs to be written to disk
	 * 
	 * @param thumbNumber
	 *            number of the thumbnail (starting from 1)
	 * @param thumbSize
	 *            size of the thumbnail
	 * @return true if the thumbnail needs to be written to disk
	 */
	public boolean thumbNeedsWriting(int thumbNumber, int thumbSize) throws IOException {
		// If being cleaned then don't do anything
		if (this.cleaning) {
			return false;
		}
		// Check if it's being written out
		synchronized (this.thumbsWriting) {
			// A thumb that another thread is writing counts as needing writing, just as a missing
			// one does.
			if (this.thumbsWriting.contains(thumbKey(this.documentId, thumbSize, thumbNumber))) {
				return true;
			}
		}
		// Check if it's on disk
		File target = this.thumbFile(thumbNumber, thumbSize);
		if (target != null) {
			// A zero-length file counts as missing, so an empty file left on disk is written
			// again.
			if (target.exists() && target.length() > 0) {
				return false;
			} else {
				return true;
			}
		} else {
			// With no file location there is nowhere to write, so the answer is false.
			return false;
		}
	}

	/**
	 * Get the file that contains a thumbnail
	 * 
	 * @param thumbNumber
	 *            the number of the thumbnail to retrieve
	 * @param thumbSize
	 *            the size of the thumbnail
	 * @return handle to the file for the thumbnail or null if it doesn't yet exist
	 * @throws IOException
	 */
	public File getThumbnailFile(int thumbNumber, int thumbSize) throws IOException {
		// If being cleaned then don't do anything
		if (this.cleaning) {
			return null;
		}
		// Check if it's being written out
		synchronized (this.thumbsWriting) {
			// Loop rather than wait once, because notifyAll on this list fires when any thumb key
			// is released. The key must be checked again after every wakeup.
			while (this.thumbsWriting.contains(thumbKey(this.documentId, thumbSize, thumbNumber))) {
				try {
					this.thumbsWriting.wait();
				} catch (InterruptedException ex) {
					this.logError("", ex);
				}
			}
			// Increment usage for it...
			synchronized (this.thumbUsage) {
				// get the thumbnail return null if it doesn't exist
				File result = this.thumbFile(thumbNumber, thumbSize);
				// A use is counted only when the file exists. Each non-null result must be matched
				// by one deleteThumbnail call, or deleteWhenIdle waits on thumbUsage until its time
				// limit.
				if (result != null && result.exists()) {
					this.incrementUsage(this.thumbUsage, thumbKey(this.documentId, thumbSize, thumbNumber));
				} else {
					result = null;
				}
				return result;
			}
		}
	}

	/**
	 * This releases one use taken by getThumbnailFile and leaves the file on disk. notifyAll lets
	 * deleteWhenIdle see the map empty.
	 */
	public void deleteThumbnail(int thumbNumber, int thumbSize) throws IOException {
		synchronized (this.thumbUsage) {
			decrementUsage(this.thumbUsage, thumbKey(this.documentId, thumbSize, thumbNumber));
			this.thumbUsage.notifyAll();
		}
	}

	/**
	 * Get a resource file for a document
	 * 
	 * @param name
	 *            name of the resource whose file you want to retrieve
	 * @return handle to the corresponding resource file
	 */
	public File getResourceFile(String name) throws IOException {
		// If being cleaned then don't do anything
		if (this.cleaning) {
			return null;
		}
		// Check if it's being written out
		synchronized (this.pageResourcesWriting) {
			// Same pattern as getThumbnailFile: wait until no writer holds this name, then count a
			// use that deleteResource must release.
			while (this.pageResourcesWriting.contains(name)) {
				try {
					this.pageResourcesWriting.wait();
				} catch (InterruptedException ex) {
					this.logError("", ex);
				}
			}
			// Increment usage for it...
			synchronized (this.pageResourceUsage) {
				// get the resource, return null if it doesn't exist
				File result = this.pageResourceFile(name);
				// A missing file returns null and takes no use, so deleteResource must not be
				// called for it.
				if (result != null && result.exists()) {
					this.incrementUsage(this.pageResourceUsage, name);
				} else {
					result = null;
				}
				return result;
			}
		}
	}

	/**
	 * Get a file for a static resource
	 * 
	 * @param resourceName
	 *            name of the resource
	 * @return handle to the page resource file
	 * @throws IOException
	 */
	public File getStaticResourceFile(String resourceName) throws IOException {
		// If being cleaned then don't do anything
		if (this.cleaning) {
			return null;
		}
		// Check if it's being written out
		synchronized (this.staticResourcesWriting) {
			// staticResourcesWriting is static, so this waits on writers of the same name in every
			// DocumentCache instance. No use is counted for static resources.
			while (this.staticResourcesWriting.contains(resourceName)) {
				try {
					this.staticResourcesWriting.wait();
				} catch (InterruptedException ex) {
					this.logError("", ex);
				}
			}
		}
		File resourceFile = this.staticResourceFile(resourceName);
		if (resourceFile != null && resourceFile.exists()) {
			return resourceFile;
		} else {
			return null;
		}
	}

	/**
	 * Get an OutputStream to which to write a resource file
	 * 
	 * @param name
	 *            name of the resource whose OutputStream you want to retrieve
	 * @return OutputStream to which to write the file
	 */
	public OutputStream getPageResourceOutputStream(String name) throws IOException {
		// The bare resource name is the claim key, without the document id.
		// finishedWritingPageResource must be given the same name.
		return this.openOutputStream(this.pageResourcesWriting, name, this.pageResourceFile(name));
	}

	/**
	 * Get the file holding a copy of the document
	 * 
	 * @return InputStream from which the cached source document can be read
	 */
	public InputStream getDocumentInputStream() throws IOException {
		// If being cleaned then don't do anything
		if (this.cleaning) {
			// Unlike acquireDocumentFile, this neither waits for a document writer nor counts a
			// reader, so an open stream does not hold off deleteWhenIdle.
			return null;
		}
		InputStream result = null;
		File target = this.getDocumentFile();
		if (target != null) {
			// A missing file throws, while a null location returns null.
			if (!target.exists()) {
				throw new IOException("Could not open document");
			}
			// Open the document file, decrypting if required
			try {
				result = new FileInputStream(target);
				if (this.encrypted) {
					result = new EncryptionFilterInputStream(result);
				}
			} catch (FileNotFoundException ex) {
				result = null;
			} catch (Exception ex) {
				result = null;
			}
		}
		return result;
	}

	/**
	 * Get a stream to which the document can be written
	 * 
	 * @return OutputStream to which the cached source document can be written
	 */
	public OutputStream getDocumentOutputStream() throws IOException {
		// If being cleaned then don't do anything
		if (this.cleaning) {
			return null;
		}
		OutputStream result = null;
		synchronized (this) {
			// The document write claim is the documentWriting flag, guarded by this object's
			// monitor. A second writer waits and returns null. Any notifyAll on this ends that
			// wait, including meta, reader and file releases, so null does not mean the document
			// is already on disk.
			if (this.documentWriting) {
				try {
					this.wait();
					return null;
				} catch (InterruptedException ex) {
					this.logError("", ex);
				}
			} else {
				this.documentWriting = true;
			}
		}
		// We now know we can write it out
		File target = this.getDocumentFile();
		// Every path past the claim leaves documentWriting set. The caller must call
		// finishedWritingDocument, or acquireDocumentFile and acquireMetaFile block.
		if (target != null) {
			if (!target.getParentFile().exists() && !target.getParentFile().mkdirs()) {
				throw new IOException("couldn't create resource tempdir for document");
			}
			// Open the document file, encrypting if required
			try {
				result = new FileOutputStream(target);
				if (this.encrypted) {
					result = new EncryptionFilterOutputStream(result);
				}
			} catch (FileNotFoundException ex) {
				result = null;
			} catch (Exception ex) {
				result = null;
			}
		}
		return result;
	}

	/**
	 * Update the last modified time of this document
	 */
	public void touchDocument() throws IOException {
		// Released in finally so documentInUse is cleared even when the timestamp update throws.
		File metaFile = this.acquireMetaFile();
		try {
			if (metaFile != null && metaFile.exists())
				metaFile.setLastModified(System.currentTimeMillis());
		} finally {
			this.releaseFile();
		}
	}

	/**
	 * Get the time the document was last modified
	 * 
	 * @return milliseconds since the document was modified, or -1 if the document was never written
	 */
	public long getLastModified() throws IOException {
		// Returns File.lastModified, an absolute time in milliseconds since the epoch, or -1 when
		// no meta file exists.
		File metaFile = this.acquireMetaFile();
		try {
			if (metaFile == null || !metaFile.exists()) {
				return -1l;
			}
			return metaFile.lastModified();
		} finally {
			this.releaseFile();
		}
	}

	/**
	 * Get a stream to which the meta data can be written
	 * 
	 * @return OutputStream to which the meta data can be written
	 */
	public OutputStream getMetaDataOutputStream() throws IOException {
		// If being cleaned then don't do anything
		if (this.cleaning) {
			return null;
		}
		OutputStream result = null;
		synchronized (this) {
			// Same claim protocol as getDocumentOutputStream, using the metaWriting flag. The
			// claim is released by finishedWritingMeta.
			if (this.metaWriting) {
				try {
					this.wait();
					return null;
				} catch (InterruptedException ex) {
					this.logError("", ex);
				}
			} else {
				this.metaWriting = true;
			}
		}
		// We now know we can write it out
		File target = this.getMetaDataFile();
		// With a null target, null is returned and the claim taken above is released.
		if (target != null) {
			if (!target.getParentFile().exists() && !target.getParentFile().mkdirs()) {
				this.finishedWritingMeta();
				throw new IOException("couldn't create resource tempdir for meta data");
			}
			// Open the meta data file, encrypting if required
			try {
				result = new FileOutputStream(target);
				if (this.encrypted) {
					result = new EncryptionFilterOutputStream(result);
				}
			} catch (FileNotFoundException ex) {
				result = null;
			} catch (Exception ex) {
				result = null;
			}
		}
		if (result == null) {
			this.finishedWritingMeta();
		}
		return result;
	}

	/**
	 * Read the document info from a meta data file
	 * 
	 * @param target
	 *            file from which to read the document info
	 * @return the document info, or null if the file doesn't exist
	 * @throws IOException
	 */
	protected static SerializableDocumentMeta readDocumentInfo(File target, String reversibleKey)
			throws IOException, Exception {
		return readDocumentInfo(target, reversibleKey, true);
	}

	/** Reads the document info, undoing the encryption filter only when decrypt is true */
	private static SerializableDocumentMeta readDocumentInfo(File target, String reversibleKey, boolean decrypt)
			throws IOException, Exception {
		FileInputStream is = null;
		InputStream eis = null;
		ObjectInputStream ois = null;
		try {
			// A null or missing file returns null rather than throwing.
			if (target != null && target.exists()) {// read document info
				is = new FileInputStream(target);
				eis = decrypt ? (InputStream) new EncryptionFilterInputStream(is) : is;
				ois = new ObjectInputStream(eis);
				// A file holding some other type fails the cast with ClassCastException.
				// loadDocumentInfo turns that into null.
				return (SerializableDocumentMeta) ois.readObject();
			} else {
				return null;
			}
		} finally {
			if (ois != null)
				ois.close();
			else if (is != null)
				is.close();
		}
	}

	/**
	 * get the document info from the info file
	 * 
	 * @return the cached document info for the given document
	 */
	public SerializableDocumentMeta getDocumentInfo() {
		// Not quiet, so read failures are logged.
		return loadDocumentInfo(false);
	}

	/** Loads cached document info - allows quiet running. */
	public SerializableDocumentMeta loadDocumentInfo(boolean quiet) {
		// Every failure becomes null, including Errors raised while deserializing. quiet only
		// suppresses the log entry.
		try {
			File metaFile = this.acquireMetaFile();
			// Nothing was acquired, so there is nothing to release.
			if (metaFile == null)
				return null;
			// The meta file stays acquired for the whole read and is released in finally.
			try {
				// read the file using appropriate formatting and return
				return readDocumentInfo(metaFile, this.encryptionKey, this.encrypted);
			} finally {
				this.releaseFile();
			}
		} catch (Exception ex) {
			if (!quiet)
				this.logError("Whilst getting cached document info", ex);
			return null;
		} catch (Error err) {
			if (!quiet)
				this.logError("Whilst getting cached document info", err);
			return null;
		}
	}

	/**
	 * Ask the driver to store the document info for the document
	 * 
	 * @param docInfo
	 *            the document info to store
	 */
	public void cacheDocumentInfo(SerializableDocumentMeta docInfo) {
		try {
			ObjectOutputStream oos = null;
			OutputStream os = null;
			try {
				os = this.getMetaDataOutputStream();
				// A null stream means nothing can be written now, and the info is dropped without
				// a log entry.
				if (os == null) {
					return;
				}
				oos = new ObjectOutputStream(os);
				oos.writeObject(docInfo);
			} catch (ConcurrentModificationException ex) {
				// ignored
			} catch (Exception ex) {
				this.logError("Whilst caching repository document info", ex);
			} finally {
				// The stream is closed before the claim is released, so a thread woken by
				// finishedWritingMeta sees the complete file.
				if (oos != null) {
					oos.close();
					this.finishedWritingMeta();
				} else if (os != null) {
					os.close();
					this.finishedWritingMeta();
				}
			}
		} catch (Exception ex) {
			this.logError("Whilst caching repository document info", ex);
		}
	}

	/**
	 * Checks if the page resource needs to be written to disk
	 * 
	 * @param key
	 *            th resource key
	 * @return true if the resource needs to be written to disk
	 */
	public boolean pageResourceNeedsWriting(String key) throws IOException {
		// If being cleaned then don't do anything
		if (this.cleaning) {
			return false;
		}
		// Check if it's being written out
		synchronized (this.pageResourcesWriting) {
			// A resource being written by another thread counts as needing writing.
			if (this.pageResourcesWriting.contains(key)) {
				return true;
			}
		}
		File target = this.pageResourceFile(key);
		if (target != null) {
			// A zero-length file counts as missing.
			if (target.exists() && target.length() > 0) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * Get a stream to which the static resource can be written
	 * 
	 * @param resourceName
	 *            name of the resource
	 * @return stream to which the static resource can be written
	 */
	public OutputStream getStaticResourceOutputStream(String resourceName) throws IOException {
		// If being cleaned then don't do anything
		if (this.cleaning) {
			return null;
		}
		// Only one thread should be writing out a static resource
		OutputStream result = null;
		// ask if we may begin writing the resource to disk
		synchronized (this.staticResourcesWriting) {
			// Same claim protocol as getThumbOutputStream. Because the list is static, only one
			// cache at a time writes a given static resource name.
			if (this.staticResourcesWriting.contains(resourceName)) {
				try {
					this.staticResourcesWriting.wait();
					return null;
				} catch (InterruptedException ex) {
					this.logError("", ex);
				}
			} else {
				// The caller now owns this name and must release it with
				// finishedWritingStaticResource, even if the stream below is null.
				this.staticResourcesWriting.add(resourceName);
			}
		}
		// We now know we can write it out
		File target = this.staticResourceFile(resourceName);
		if (target != null) {
			if (!target.getParentFile().exists() && !target.getParentFile().mkdirs()) {
				throw new IOException("couldn't create static resource tempdir for document static resource (os)");
			}
			// Open the resource file, encrypting if required
			try {
				result = new FileOutputStream(target);
				if (this.encrypted) {
					result = new EncryptionFilterOutputStream(result);
				}
			} catch (FileNotFoundException ex) {
				result = null;
			} catch (Exception ex) {
				result = null;
			}
		}
		return result;
	}

	/**
	 * Checks if the static resource needs to be written
	 * 
	 * @param key
	 *            the resource name
	 * @return true if it needs writing
	 */
	public boolean staticResourceNeedsWriting(String key) throws IOException {
		// If being cleaned then don't do anything
		if (this.cleaning) {
			return false;
		}
		// Check if it's being written out
		synchronized (this.staticResourcesWriting) {
			// The write list is shared by all instances, so a write by another cache also reports
			// true here.
			if (this.staticResourcesWriting.contains(key)) {
				return true;
			}
		}
		File target = this.staticResourceFile(key);
		if (target != null) {
			if (target.exists() && target.length() > 0) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * The page resource has finished being written
	 * 
	 * @param key
	 *            name of the resource that has been written
	 */
	public void finishedWritingPageResource(String key) throws IOException {
		synchronized (this.pageResourcesWriting) {
			// Removing the name and notifying wakes getResourceFile loops and a waiting second
			// writer. Unknown names are ignored.
			if (this.pageResourcesWriting.contains(key)) {
				this.pageResourcesWriting.remove(key);
				this.pageResourcesWriting.notifyAll();
			}
		}
	}

	/**
	 * The static resource has finished being written
	 * 
	 * @param resourceName
	 *            name of the resource that has been written
	 */
	public void finishedWritingStaticResource(String resourceName) throws IOException {
		synchronized (this.staticResourcesWriting) {
			// Wakes waiters in every instance, because the list is static.
			if (this.staticResourcesWriting.contains(resourceName)) {
				this.staticResourcesWriting.remove(resourceName);
				this.staticResourcesWriting.notifyAll();
			}
		}
	}

	/**
	 * The page has finished being written or downloaded
	 * 
	 * @param pageNumber
	 *            number of the page that has been written
	 */
	public void finishedWritingPage(int pageNumber) throws IOException {
		// The key must match the one getPageOutputStream claims: document id, underscore, page
		// number. For document "d", page 4 this is "d_4".
		this.removeFromList(this.pagesWriting, this.documentId + "_" + pageNumber);
	}

	/**
	 * The document has finished being written to disk
	 */
	public void finishedWritingDocument() throws IOException {
		synchronized (this) {
			// notifyAll on this wakes acquireDocumentFile, acquireMetaFile, deleteWhenIdle and any
			// waiting second writer. If no write is in progress, the call has no effect.
			if (this.documentWriting) {
				this.documentWriting = false;
				this.notifyAll();
			}
		}
	}

	/**
	 * The meta data has finished being written to disk
	 */
	public void finishedWritingMeta() throws IOException {
		synchronized (this) {
			// Wakes threads waiting on this, including a second meta writer and deleteWhenIdle.
			if (this.metaWriting) {
				this.metaWriting = false;
				this.notifyAll();
			}
		}
	}

	/**
	 * Get the page file, waits if it's being written
	 */
	public File getPageFile(int pageNumber, boolean finalPath) throws IOException {
		// Both files are resolved before the call, so getOrCreatePageFile runs twice. With
		// finalPath true, the final file is tried first and the temporary one is the fallback.
		// Both use the key "id_page", so deletePage releases the use whichever file was returned.
		return getFileOrWait(this.pagesWriting, this.pageUsage, this.documentId + "_" + pageNumber,
				getOrCreatePageFile(pageNumber, finalPath), getOrCreatePageFile(pageNumber, false), finalPath);
	}

	/**
	 * Get the specified file, waits if it's being written
	 * 
	 * @param writeFlags
	 *            list of keys currently being written
	 * @param usageFlags
	 *            usage counts per key
	 * @param key
	 *            key of the file
	 * @param target
	 *            file to return
	 * @param watermarkFile
	 *            file to fall back to if the target file does not exist
	 * @param skipBusy
	 *            whether to fall back to watermarkFile
	 * 
	 * @return handle to the correct file
	 */
	private File getFileOrWait(List writeFlags, HashMap usageFlags, String key, File target, File watermarkFile,
			boolean skipBusy) {
		// If being cleaned then don't do anything
		if (this.cleaning) {
			// Null while cleaning, the same as when no file exists.
			return null;
		}
		// Check if it's being written out
		synchronized (writeFlags) {
			// Loop because any release on this list wakes every waiter. The key must be checked
			// again after each wakeup.
			while (writeFlags.contains(key)) {
				try {
					writeFlags.wait();
				} catch (InterruptedException ex) {
					this.logError("", ex);
				}
			}
			// Increment usage for it...
			synchronized (usageFlags) {
				// A use is counted only for an existing file, and the caller must release it
				// through the matching usage map.
				if (target != null && target.exists()) {
					this.incrementUsage(usageFlags, key);
				} else {
					// Try the fallback file
					if (skipBusy) {
						// The fallback is tried once: the nested call gets no further fallback and
						// skipBusy false. Re-entering the monitors already held is allowed because
						// Java monitors are reentrant.
						return getFileOrWait(writeFlags, usageFlags, key, watermarkFile, null, false);
					}
					target = null;
				}
				return target;
			}
		}
	}

	/**
	 * acquire the document file for reading, wait till no other threads are
	 * writing it.
	 * 
	 * @throws IOException
	 */
	public File acquireDocumentFile() throws IOException {
		File result;
		synchronized (this) {
			// Wait for them to write
			while (this.documentWriting) {
				try {
					this.wait();
				} catch (InterruptedException ex) {
					this.logError("", ex);
				}
			}
			result = this.getDocumentFile();
			// Validate the existence of the file
			if (result == null || !result.exists()) {
				// A missing file takes no reader count, so releaseDocument must not be called for
				// it.
				result = null;
			} else {
				this.readerCount++;
			}
		}
		return result;
	}

	/**
	 * Get file for static data
	 * 
	 * @throws IOException
	 */
	public File getStaticDataFile() throws IOException {
		// First make sure not writing or busy
		synchronized (this) {
			// Waits on this while resourceBusy is set. No use is counted, so there is nothing to
			// release afterwards.
			while (this.resourceBusy) {
				try {
					this.wait();
				} catch (InterruptedException ex) {
					this.logError("", ex);
				}
			}
			File indexFile = this.getIndexFile();
			if (indexFile != null && indexFile.exists()) {
				return indexFile;
			} else {
				return null;
			}
		}
	}

	/**
	 * acquire the meta file, wait till no other threads are writing the document.
	 * 
	 * @throws IOException
	 */
	public File acquireMetaFile() throws IOException {
		File result;
		synchronized (this) {
			// Wait for them to write
			while (this.documentWriting || this.metaWriting) {
				try {
					this.wait();
				} catch (InterruptedException ex) {
					this.logError("", ex);
				}
			}
			result = this.getMetaDataFile();
			// Validate the existence of the file
			if (result == null || !result.exists()) {
				result = null;
			} else {
				// documentInUse is one flag, not a count. releaseFile clears it outright.
				this.documentInUse = true;
			}
		}
		return result;
	}

	/**
	 * Callers hold the map's monitor, since HashMap does no locking of its own. An absent key
	 * means zero uses.
	 */
	private void incrementUsage(HashMap usageFlags, String key) {
		if (usageFlags.containsKey(key)) {
			int usageCount = ((Integer) usageFlags.get(key)).intValue();
			++usageCount;
			// Re-set it...
			usageFlags.put(key, new Integer(usageCount));
		} else {
			usageFlags.put(key, new Integer(1));
		}
	}

	/**
	 * A count that reaches zero removes the key, so the map size is the number of keys in use,
	 * which isBusy and deleteWhenIdle test. Two gets then two releases go 1, 2, 1, removed.
	 */
	private void decrementUsage(HashMap usageFlags, String key) {
		if (usageFlags.containsKey(key)) {
			int usageCount = ((Integer) usageFlags.get(key)).intValue();
			--usageCount;
			if (usageCount > 0) {
				// Re-set it...
				usageFlags.put(key, new Integer(usageCount));
			} else {
				usageFlags.remove(key);
			}
		} else {
			System.out.println("**** inconsistent state");
		}
	}

	/** Logs a message */
	protected void logTrace(String msg) {
		// Logs only when jiLogManager reports tracing enabled and a logger was supplied.
		if (jiLogManager.isTrace(21) && logger != null)
			logger.log(msg);
	}

	/**
	 * Logs an error message
	 * 
	 * @param msg
	 *            the message
	 * @param ex
	 *            exception
	 */
	protected void logError(String msg, Throwable ex) {
		// With no logger, errors are dropped.
		if (logger != null)
			logger.log(msg, ex);
	}

	/**
	 * Get an output stream to which the page can be written
	 * 
	 * @param pageNumber
	 *            the number of the page, starting from 1
	 * 
	 * @return output stream to which the page can be written
	 */
	public OutputStream getPageOutputStream(int pageNumber) throws IOException {
		// Writes to pageFile under the key "id_page", the same key getPageFile waits on and
		// finishedWritingPage releases.
		return this.openOutputStream(this.pagesWriting, this.documentId + "_" + pageNumber, this.pageFile(pageNumber));
	}

	/**
	 * Checks if the page needs to be written to disk
	 * 
	 * @param pageNumber
	 *            page to check writing of
	 * @return true if the page needs to be written to disk
	 */
	public boolean pageNeedsWriting(int pageNumber) throws IOException {
		// Checks the temporary path only.
		return pageNeedsWriting(pageNumber, false);
	}

	/**
	 * Checks if the page needs to be written to disk
	 * 
	 * @param pageNumber
	 *            page to check writing of
	 * @param finalPath
	 *            check the final path or the temp path
	 * @return true if the page needs to be written to disk
	 */
	public boolean pageNeedsWriting(int pageNumber, boolean finalPath) throws IOException {
		// If being cleaned then don't do anything
		if (this.cleaning) {
			return false;
		}
		// Check if it's being written out
		synchronized (this.pagesWriting) {
			// A page being written by another thread counts as needing writing.
			if (this.pagesWriting.contains(this.documentId + "_" + pageNumber)) {
				return true;
			}
		}
		File target = this.getOrCreatePageFile(pageNumber, finalPath);
		if (target != null) {
			// With finalPath, a missing final file falls through to the temporary path, so the
			// result is true only if neither holds a non-empty file.
			if (target.exists() && target.length() > 0) {
				return false;
			} else if (finalPath) {
				// If it doesn't exist in final path check in temp path
				return pageNeedsWriting(pageNumber, false);
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * Generic removal method, wakes up threads waiting on the list
	 * 
	 * @param list
	 *            List to remove the key from
	 * @param key
	 *            Key to be removed from the list
	 */
	public void removeFromList(List list, String key) {
		synchronized (list) {
			// A key that is not in the list is ignored, so releasing twice has no effect.
			if (list.contains(key)) {
				list.remove(key);
				list.notifyAll();
			}
		}
	}

	/**
	 * Get an OutputStream to which the file for key can be written
	 */
	protected OutputStream openOutputStream(List writeList, String key, File file) throws IOException,
			FileNotFoundException {
		// If being cleaned then don't do anything
		if (this.cleaning) {
			return null;
		}
		// Only one thread should be writing out the file
		OutputStream result = null;
		// ask if we may begin writing the file to disk
		synchronized (writeList) {
			// A caller that finds the key taken waits for one notification and returns null
			// without writing.
			if (writeList.contains(key)) {
				try {
					writeList.wait();
					return null;
				} catch (InterruptedException ex) {
					this.logError("", ex);
				}
			} else {
				// The caller now owns the key and must remove it with removeFromList or the
				// matching finishedWriting method.
				writeList.add(key);
			}
		}
		// We now know we can write it out
		File target = file;
		if (target != null) {
			if (!target.getParentFile().exists() && !target.getParentFile().mkdirs()) {
				throw new IOException("couldn't create tempdir for document page");
			}
			// Open the file, encrypting if required
			try {
				result = new FileOutputStream(target);
				if (this.encrypted) {
					result = new EncryptionFilterOutputStream(result);
				}
			} catch (FileNotFoundException ex) {
				result = null;
				// Unlike the other stream openers, open failures are thrown here. The key stays
				// claimed, so the caller must still release it.
				throw ex;
			} catch (Exception ex) {
				result = null;
				throw new IOException(ex.getMessage());
			}
		}
		return result;
	}

	/**
	 * Checks if the document needs to be written to disk
	 * 
	 * @return true if the document needs to be written to disk
	 */
	public boolean isDocumentWritable() throws IOException {
		// If being cleaned then don't do anything
		if (this.cleaning) {
			return false;
		}
		// Check if it's being written out
		synchronized (this) {
			// A document being written counts as writable, matching the NeedsWriting checks.
			if (this.documentWriting) {
				return true;
			}
		}
		File target = this.getDocumentFile();
		if (target != null) {
			// A zero-length file counts as missing.
			if (target.exists() && target.length() > 0) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * Releases one use taken by getPageFile. The page file stays on disk.
	 */
	public void deletePage(int pageNumber) throws IOException {
		releaseUsage(this.pageUsage, this.documentId + "_" + pageNumber);
	}

	private void releaseUsage(HashMap usageMap, String key) {
		synchronized (usageMap) {
			decrementUsage(usageMap, key);
			usageMap.notifyAll();
		}
	}

	/**
	 * Decrements without a check, so call it only once for each non-null acquireDocumentFile.
	 */
	public void releaseDocument() throws IOException {
		synchronized (this) {
			this.readerCount--;
			this.notifyAll();
		}
	}

	/** Release an acquired file */
	public void releaseFile() throws IOException {
		// Clears documentInUse and wakes waiters on this, including deleteWhenIdle.
		synchronized (this) {
			this.documentInUse = false;
			this.notifyAll();
		}
	}

	/**
	 * Releases one use taken by getResourceFile. No file is removed.
	 */
	public void deleteResource(String key) throws IOException {
		synchronized (this.pageResourceUsage) {
			decrementUsage(this.pageResourceUsage, key);
			this.pageResourceUsage.notifyAll();
		}
	}

	public void deleteStaticResource(String resourceName) throws IOException {
	}

	/** Deletes the document's files; returns true if they were all deleted */
	public abstract boolean deleteFiles();

	/**
	 * Marks the cache as being cleaned and waits until all reading and writing operations have finished.
	 * 
	 * @return false if it waited too long for operations to complete, otherwise whether the files were deleted
	 */
	public boolean deleteWhenIdle() {
		// All waits share one deadline measured from entry. Each wait lasts at most 1 second, and
		// the method gives up once 30 seconds have passed in total. For example, 25 seconds spent
		// waiting for pages leaves 5 for everything after.
		final long startTime = System.currentTimeMillis();
		final long waitFor = 1000;
		final long bailOutAfter = 30000;
		synchronized (this.lock) {
			// make sure only one thread can clean the cache
			while (this.cleaning) {
				try {
					this.lock.wait(waitFor);
					if (System.currentTimeMillis() - startTime > bailOutAfter)
						return false;
				} catch (InterruptedException e) {
				}
			}
			// set the cleaning flag
			this.cleaning = true;
		}
		// From here every getter and opener returns null or false, so no new work starts while the
		// waits below drain work already running. The flag is cleared in finally, on timeout as
		// well.
		try {
			// Writers of each kind are drained before that kind's users, then document writes,
			// readers, meta writes and meta use.
			synchronized (this.pagesWriting) {
				// Wait for them to write
				while (this.pagesWriting.size() > 0) {
					try {
						this.pagesWriting.wait(waitFor);
						if (System.currentTimeMillis() - startTime > bailOutAfter)
							return false;
					} catch (InterruptedException ex) {
						this.logError("", ex);
					}
				}
			}
			synchronized (this.pageUsage) {
				// Wait for releases
				while (this.pageUsage.size() > 0) {
					try {
						this.pageUsage.wait(waitFor);
						if (System.currentTimeMillis() - startTime > bailOutAfter)
							return false;
					} catch (InterruptedException ex) {
						this.logError("", ex);
					}
				}
			}
			synchronized (this.thumbsWriting) {
				// Wait for them to write
				while (this.thumbsWriting.size() > 0) {
					try {
						this.thumbsWriting.wait(waitFor);
						if (System.currentTimeMillis() - startTime > bailOutAfter)
							return false;
					} catch (InterruptedException ex) {
						this.logError("", ex);
					}
				}
			}
			synchronized (this.thumbUsage) {
				// Wait for releases
				while (this.thumbUsage.size() > 0) {
					try {
						this.thumbUsage.wait(waitFor);
						if (System.currentTimeMillis() - startTime > bailOutAfter)
							return false;
					} catch (InterruptedException ex) {
						this.logError("", ex);
					}
				}
			}
			synchronized (this.pageResourcesWriting) {
				// Wait for them to write
				while (this.pageResourcesWriting.size() > 0) {
					try {
						this.pageResourcesWriting.wait(waitFor);
						if (System.currentTimeMillis() - startTime > bailOutAfter)
							return false;
					} catch (InterruptedException ex) {
						this.logError("", ex);
					}
				}
			}
			synchronized (this.pageResourceUsage) {
				// Wait for releases
				while (this.pageResourceUsage.size() > 0) {
					try {
						this.pageResourceUsage.wait(waitFor);
						if (System.currentTimeMillis() - startTime > bailOutAfter)
							return false;
					} catch (InterruptedException ex) {
						this.logError("", ex);
					}
				}
			}
			synchronized (this.pendingUsage) {
				// Wait for releases
				while (this.pendingUsage.size() > 0) {
					try {
						this.pendingUsage.wait(waitFor);
						if (System.currentTimeMillis() - startTime > bailOutAfter)
							return false;
					} catch (InterruptedException ex) {
						this.logError("", ex);
					}
				}
			}
			// Now wait for any open document stuff
			synchronized (this) {
				// Wait for releases
				while (this.documentWriting) {
					try {
						this.wait(waitFor);
						if (System.currentTimeMillis() - startTime > bailOutAfter)
							return false;
					} catch (InterruptedException ex) {
						this.logError("", ex);
					}
				}
			}
			synchronized (this) {
				// Wait for releases
				while (this.readerCount > 0) {
					try {
						this.wait(waitFor);
						if (System.currentTimeMillis() - startTime > bailOutAfter)
							return false;
					} catch (InterruptedException ex) {
						this.logError("", ex);
					}
				}
			}
			// Now wait for any open document stuff
			synchronized (this) {
				// Wait for releases
				while (this.metaWriting) {
					try {
						this.wait(waitFor);
						if (System.currentTimeMillis() - startTime > bailOutAfter)
							return false;
					} catch (InterruptedException ex) {
						this.logError("", ex);
					}
				}
			}
			// Now wait for any open document stuff
			synchronized (this) {
				// Wait for releases
				while (this.documentInUse) {
					try {
						this.wait(waitFor);
						if (System.currentTimeMillis() - startTime > bailOutAfter)
							return false;
					} catch (InterruptedException ex) {
						this.logError("", ex);
					}
				}
			}
			// Reached only when everything drained in time. The answer then depends on deleteFiles
			// alone.
			return this.deleteFiles();
		} finally {
			// now remove the flag
			synchronized (this.lock) {
				this.cleaning = false;
				this.lock.notifyAll();
			}
		}
	}

	/**
	 * Releases the document
	 */
	public void release() {
		// no-action in a caching store
	}

	/**
	 * Only directory contents are counted, recursively. A root holding a 100-byte file and a
	 * subdirectory with a 50-byte file gives 150.
	 */
	private long sizeOf(File target, long size) {
		if (!target.exists())
			return 0;
		else if (target.isDirectory()) {
			File[] children = target.listFiles();
			for (int i = 0; i < children.length; i++) {
				if (children[i].isDirectory())
					size += sizeOf(children[i], 0);
				else
					size += children[i].length();
			}
		}
		return size;
	}

	/** Returns the size of the cached document */
	public long getSize() throws IOException {
		// -1 when the root is absent, which keeps it distinct from an empty root, which gives 0.
		long size = -1L;
		File target = this.getRootFile();
		if (target != null && target.exists())
			size = sizeOf(target, 0L);
		return size;
	}

	public CachedDocument.PartFileCursor iteratePartFiles() throws IOException {
		return new PartFileIterator();
	}

	public CachedDocument.OutputStreamIterator iteratePartOutputs() {
		return new PartOutputIterator();
	}

	/**
	 * Starts before part 0. next() only advances the index and returns null, and the file comes
	 * from getFile. hasNext probes the following part file, so parts must be numbered from 0
	 * without gaps.
	 */
	private class PartFileIterator implements CachedDocument.PartFileCursor {
		int partIndex = -1;

		public boolean hasNext() {
			try {
				// An IOException ends the iteration instead of propagating.
				return partFile(this.partIndex + 1).exists();
			} catch (IOException e) {
				return false;
			}
		}

		public Object next() {
			this.partIndex++;
			return null;
		}

		public void remove() {
			throw new UnsupportedOperationException("You cannot remove an multipart file");
		}

		public File getFile() throws IOException {
			// Waits while the part is written and counts a use under "id_part_N". Each non-null
			// result needs one releasePart.
			return getFileOrWait(partsWriting, partUsage, documentId + "_part_" + this.partIndex,
					partFile(this.partIndex), null, false);
		}

		public String getName() throws IOException {
			return partFileName(this.partIndex);
		}

		public void releasePart() throws IOException {
			releaseUsage(partUsage, documentId + "_part_" + this.partIndex);
		}
	}

	/**
	 * hasNext is always true, so the writer decides when to stop. next() must be called before the
	 * first getOutputStream to move from -1 to part 0.
	 */
	private class PartOutputIterator implements CachedDocument.OutputStreamIterator {
		int partIndex;

		public PartOutputIterator() {
			this.partIndex = -1;
		}

		boolean partDone = false;
		private OutputStream currentStream;

		public boolean hasNext() {
			return true;
		}

		public Object next() {
			try {
				// Moving on releases the previous part's write claim if finishPart was not called.
				// On the first call the index is -1, which is never claimed, so this has no
				// effect.
				if (!this.partDone)
					finishPart();
			} catch (IOException e) {
			}
			this.partDone = false;
			this.currentStream = null;
			this.partIndex++;
			return null;
		}

		public void remove() {
			throw new UnsupportedOperationException("You cannot remove an output stream");
		}

		public OutputStream getOutputStream() throws IOException {
			// The stream is opened once per part and reused. A null from openOutputStream is not
			// kept, so the next call tries again.
			if (this.currentStream == null)
				this.currentStream = openOutputStream(partsWriting, documentId + "_part_" + this.partIndex,
						partFile(this.partIndex));
			return this.currentStream;
		}

		public void finishPart() throws IOException {
			removeFromList(partsWriting, documentId + "_part_" + this.partIndex);
			this.partDone = true;
		}

	}

	/**
	 * Returns true if there is a first part file for the cache.
	 * 
	 * @return true if the first part of the document exists in the cache.
	 */
	public boolean hasFirstPart() throws IOException {
		// Parts are numbered from 0.
		return this.partFile(0).exists();
	}

}
