/*
 * Keeps an in-memory registry of document entries keyed by path, backed by per-document stores
 * under one root directory, and runs a background expiry thread over it. At construction it reads
 * every saved metadata record under the root and registers an entry for each path. Entries still
 * pending or not printed are then restored from a fresh store, and the cleaner is started.
 * Lookups, creation and removal all go through getDocumentInfo while the documents map's lock is
 * held. removeDocument frees an entry's store before dropping the path, and clearAll stops and
 * joins the cleaner so that startCleaner can later start a new one.
 */
package ji.streamer.cache;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import ji.logging.jiLogger;
import app.streamer.servlet.DocumentCacheEntry;

import startji.logging.jiLogManager;

public class DocumentCache2 implements CacheManager {

  /**
   * Null until startCleaner runs, and null again after clearAll has joined the thread; the
   * synchronized methods of this object guard it.
   */
  private CacheExpiryThread cleaner = null;

  private File directory;

  /**
   * Maps each path to its DocumentCacheEntry and also serves as the lock for every read or change
   * of the registry.
   */
  private Properties documents = new Properties();

  private jiLogger logger;

  private String logName;

  public synchronized void startCleaner(long checkInterval, long minAge, long maxAge, long maxCacheSize, jiLogger logger) {
    // A second call while a thread is still held does nothing.
    if (cleaner == null) {
      cleaner = new CacheExpiryThread(checkInterval, this, minAge, maxAge, maxCacheSize, logger);
      cleaner.start();
    }
  }

  public DocumentCache2(File rootDir, long checkInterval, long minAge, long maxAge, long maxCacheSize, jiLogger logger, String logName) {
    this.directory = rootDir;
    this.logger = logger;
    this.logName = logName;

    // Any failure here is only logged, so the cache still starts with whatever entries were
    // registered before the failure.
    try {
      List documentList = readDocumentMeta();

      // register every document found on disk and restore those still pending or not printed
      synchronized (documents) {
        for (Iterator it = documentList.iterator(); it.hasNext();) {
          SerializableDocumentMeta meta = (SerializableDocumentMeta) it.next();
          if (meta != null) {
            DocumentCacheEntry entry = (DocumentCacheEntry) getDocumentInfo(meta.getPath(), true);
            if (entry != null) {
              synchronized (entry) {
                if (entry.isPending() || !entry.isPrinted())
                  restoreDocument(entry, meta);
              }
            }
          }
        }
      }
    } catch (Exception e) {
      logError("Unable to populate in-memory document registry", e);
    }
    // The cleaner is started even when loading the registry failed.
    startCleaner(checkInterval, minAge, maxAge, maxCacheSize, logger);
  }

  private List readDocumentMeta() throws IOException, Exception {
    return FileDocumentStore.loadAllDocumentMeta(directory, logName);
  }

  private void logError(String description, Throwable throwable) {
    if (logger != null) {
      logger.log(description, throwable);
    }
  }

  private void logMessage(String description) {
    if (logger != null) {
      logger.log(description);
    }
  }

  public List getDocumentNames() {
    ArrayList list;
    // The keys are copied under the lock, so the caller gets a snapshot that later additions or
    // removals do not change.
    synchronized (documents) {
      list = new ArrayList(documents.keySet());
    }
    return list;
  }

  private void restoreDocument(DocumentCacheEntry entry, SerializableDocumentMeta meta) {
    String filePath = entry.getPath();
    // Each call builds a new store for the path, which finds or creates its directory; when meta
    // is null the stored metadata is read from that store instead.
    DocumentStore fds = openCache(filePath);
    if (fds != null) {
      if (meta == null)
        meta = fds.getDocumentInfo();

      if (meta != null)
        entry.copyFrom(fds, meta);
    } else {
      logMessage("Unable to restore info for document " + filePath);
    }
  }

  public CachedDocument getDocument(String filePath) {
    // create is false, so an unknown path yields null instead of a new entry.
    DocumentCacheEntry entry = (DocumentCacheEntry) getDocumentInfo(filePath, false);
    if (entry == null)
      return null;
    else
      return entry.getCache();
  }

  public DocumentStore openCache(String filePath) {
    // Every call returns a new store object with compression on; nothing is kept here.
    return new FileDocumentStore(filePath, directory, true, logger, logName);
  }

  // releases the document's cache and removes the document from the registry
  public boolean removeDocument(String filePath) {
    // The result is whether the released store deleted its files, or false when the entry had no cache.
    // The path is removed from the registry either way.
    boolean result = false;
    // The registry lock is held across lookup, release and removal, so no other thread can fetch
    // the entry between its release and its removal.
    synchronized (documents) {
      DocumentCacheEntry entry = (DocumentCacheEntry) getDocumentInfo(filePath, false);
      if (entry == null)
        return false;
      DocumentStore fds = entry.getCache();
      if (fds != null) {
        result = fds.deleteWhenIdle();
        fds.release();
        entry.release();
      } else {
        jiLogManager.logText(logName, "resourceHandler for doc " + filePath + " is null.");
      }
      documents.remove(filePath);
    }
    return result;
  }

  public DocumentInfo getDocumentInfo(String filePath, boolean create) {
    if (filePath != null) {
      synchronized (documents) {
        // A key mapped to something other than a DocumentCacheEntry yields null and is left in
        // place, even when create is true.
        if (documents.containsKey(filePath)) {
          Object info = documents.get(filePath);
          if (info != null && info instanceof DocumentCacheEntry) {
            return (DocumentCacheEntry) info;
          } else
            return null;
        } else {
          if (create) {
            // An unknown path gets a new empty entry that is stored and returned, so later calls
            // share the same object.
            DocumentCacheEntry cache = new DocumentCacheEntry(filePath);
            documents.put(filePath, cache);
            return cache;
          } else
            return null;
        }
      }
    } else
      return null;
  }

  public synchronized void clearAll() {
    // Only a live thread not yet asked to stop is shut down and joined; otherwise the field keeps
    // its reference and startCleaner will not start another.
    if (cleaner != null && !cleaner.isStopRequested() && cleaner.isAlive()) {
      cleaner.shutdown();
      try {
        cleaner.join();
      } catch (InterruptedException e1) {
        // If the join is interrupted the error is logged and the field is still cleared.
        logError("", e1);
      }
      cleaner = null;
    }
  }

}
