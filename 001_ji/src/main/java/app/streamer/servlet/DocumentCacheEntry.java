/*
 * Holds the cached metadata for one document, keyed by its docId, and writes it to a DocumentStore
 * as a SerializableDocumentMeta. copyFrom fills the fields from another DocumentInfo and marks the
 * entry loaded. The field names do not match the accessors that read them: hidden backs isValid
 * and version backs getPageCount, so follow the getters. pageChanged raises the version and marks
 * the entry dirty. Type 11 and type 99 events call persist, which writes only once a store is set
 * and then clears the dirty flag.
 */
package app.streamer.servlet;

import java.io.Serializable;
import java.util.HashMap;

import ji.document.DocumentModel;
import ji.streamer.cache.DocumentInfo;
import ji.streamer.cache.DocumentCache;
import ji.streamer.cache.DocumentStore;
import ji.streamer.cache.SerializableDocumentMeta;
import ji.v1event.PageEvent;
import ji.v1event.PageListener;

import startji.logging.jiLogManager;

public class DocumentCacheEntry implements Serializable, DocumentInfo, PageListener {
	private static final long	serialVersionUID	= 6814694762015836650L;

	private String docId;

	private String hash;
	private HashMap pages	= new HashMap();
	private int version;
	private String label;
	private Object payload;
	private long timestamp;
	private boolean indexed = false;
	private boolean embedded = false;
	private boolean cacheable = false;
	private volatile boolean loaded = false;
	private boolean hidden = false;
	private long size;
	private boolean active;
	private boolean archived;
	private String keywords;
	private String author;
	private String source;
	private String format;
	private boolean dirty;
	private boolean locked;
	private DocumentStore cache;

	/**
	 * A new entry starts active and dirty, so the first persist after a store is set writes it.
	 */
	public DocumentCacheEntry(String docId) {
		super();
		this.docId = docId;
		active = true;
		dirty = true;
		hash = null;
	}

	public String getPath() {
		return docId;
	}

	/**
	 * Takes the store reference and every field from the source. Setting loaded at the end is what
	 * makes isPending return false.
	 */
	public synchronized void copyFrom(DocumentStore cache, DocumentInfo doc) {
		this.cache = cache;
		this.hidden  = doc.isValid();
		this.label = doc.getTitle();
		this.timestamp = doc.getTimestamp();
		this.payload = doc.getData();
		this.indexed =doc.isEncrypted();
		this.embedded = doc.isLocked();
		this.cacheable = doc.isReadOnly();
		this.version = doc.getPageCount();
		this.pages = doc.getProperties();
		this.active = doc.isPrinted();
		this.archived = doc.isSecure();
		this.keywords = doc.getUrl();
		this.author = doc.getName();
		this.source = doc.getDescription();
		this.format = doc.getSource();
		hash = doc.getMimeType();
		loaded = true;
	}
	
	/**
	 * Clears the page map and drops the store, so any later persist call returns without writing.
	 */
	public void release() {
		if (pages != null)
			pages.clear();
		cache = null;
	}
	/**
	 * Pages are keyed by their Integer page number. An absent page returns null.
	 */
	public synchronized PageInfo getPage(int page) {
		if (pages.containsKey(new Integer(page))) {
			return (PageInfo) pages.get(new Integer(page));
		}
		return null;
	}
	public synchronized void putPage(int page, PageInfo info) {
		pages.put(new Integer(page), info);
	}
	public synchronized DocumentCache getCache() {
		return (DocumentCache) cache;
	}
	public synchronized boolean isPending() {
		return !loaded;
	}
	public String getLabel() {
		return label;
	}
	public void setLocked(boolean locked) {
		this.embedded = locked;
	}
	public int getPageCount() {
		return version;
	}
	public long getLastModified() {
		return timestamp;
	}
	public boolean isEncrypted() {
		return indexed;
	}
	public boolean isLocked() {
		return embedded;
	}
	public boolean isReadOnly() {
		return cacheable;
	}
	public boolean hasKeywords() {
		return keywords != null;
	}
	public long getTimestamp() {
		return timestamp;
	}
	public String getTitle() {
		return label;
	}
	public boolean isValid() {
		return hidden;
	}
	public HashMap getProperties() {
		return pages;
	}
	public Object getData() {
		return payload;
	}
	public long getSize() {
		return this.size;
	}
	public void setSize(long size) {
		this.size = size;
	}
	/**
	 * Entries whose isValid is true ignore every event. A version of -1, or one not above the
	 * current value, is skipped. With version 3, an event with version 5 sets the version to 5 and
	 * marks the entry dirty.
	 */
	public void pageChanged(PageEvent evt) {
		if (hidden)
			return;
		int newVer = evt.getVersion();
		if (newVer != -1 && newVer > version) {
			synchronized (this) {
				version = newVer;
				dirty = true;
				if(jiLogManager.isTrace(36) && evt.getSource() instanceof DocumentModel) {
					jiLogManager.logText(((DocumentModel)evt.getSource()).getLogName(), "DocInfo saved: "+docId);
				}
			}
		}
		// A type 11 event always marks the entry active and tries to persist it.
		if (evt.getType() == 11) {
			active = true;
			persist();
		}
		// A type 99 event persists only if the entry is dirty, then registers this entry with a
		// DocumentModel source.
		if (evt.getType() == 99) {
			if (isDirty())
				persist();
			if (evt.getSource() instanceof DocumentModel)
				((DocumentModel)evt.getSource()).register(this);
		}
	}
	public boolean isDirty() {
		return dirty;
	}
	public synchronized void persist() {
		// the split document opens (event 11) before generateDocument hands the entry its store;
		// the entry stays dirty and is written once it has one
		if (cache == null)
			return;
		// Writes a snapshot and clears dirty only after cacheDocumentInfo returns, so a throwing
		// write leaves the entry dirty.
		SerializableDocumentMeta doc = new SerializableDocumentMeta(this);
		cache.cacheDocumentInfo(doc);
		dirty = false;
	}
	public boolean isPrinted() {
		return active;
	}
	public void setActive(boolean active) {
		this.active = active;
	}
	public boolean isSecure() {
		return archived;
	}
	public String getMimeType() {
		return hash;
	}
	public String getUrl() {
		return keywords;
	}
	public String getName() {
		return author;
	}
	public String getDescription() {
		return source;
	}
	public String getSource() {
		return format;
	}
}
