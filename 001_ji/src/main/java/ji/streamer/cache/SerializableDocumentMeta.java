/*
 * Holds a serializable copy of a document's DocumentInfo values and hands them back through the
 * DocumentInfo getters and a few setters. It is filled either from another DocumentInfo through
 * copyFrom or from a RepositoryDocument. Field names differ from the getters that read them:
 * getPath returns documentKey and isPrinted returns stale. Each setter writes the field that its
 * paired getter reads.
 */
package ji.streamer.cache;

import java.io.Serializable;
import java.util.HashMap;

import ji.server.repository.RepositoryDocument;

public class SerializableDocumentMeta implements DocumentInfo,Serializable {
	
	/**
	 * Java serialization checks this value, so changing it makes instances written with the old
	 * value unreadable.
	 */
	private static final long serialVersionUID = 6789478692162018382L;
	
	long timestamp;
	String title;
	String documentKey;
	Object payload;
	boolean published;
	int pageCount;
	boolean complete;
	boolean converted;
	boolean hidden;
	boolean stale;
	HashMap attributes;
	boolean archived;
	boolean readOnly;
	String sourceName;
	String contentType;
	String language;
	String checksum;
	String filePath;
		
	public SerializableDocumentMeta(DocumentInfo info) {
		copyFrom(info);
	}
	
	/**
	 * pageCount, complete, converted and hidden keep Java's defaults of 0 and false, and
	 * attributes starts as an empty map.
	 */
	public SerializableDocumentMeta(RepositoryDocument fileSet){
		timestamp = fileSet.getContentLength();
		title = fileSet.getContentType();
		documentKey = fileSet.getEtag();
		payload = fileSet.getLastModified();
		published = fileSet.isAvailable();		
		stale = false;
		attributes = new HashMap();		
		archived = false;
		readOnly = false;		
		filePath = fileSet.getTitle();
		sourceName = fileSet.getDisplayName();
		contentType = fileSet.getLanguage();
		language = fileSet.getDescription();
		checksum = fileSet.getUniqueId();
	}

	public long getTimestamp() {
		return timestamp;
	}
	
	public void setTimestamp(long timestamp){
		this.timestamp = timestamp;
	}
	
	public String getTitle() {
		return title;
	}

	public String getPath() {
		return documentKey;
	}

	public String getMimeType() {
		return filePath;
	}

	public boolean isValid() {
		return published;
	}

	public int getPageCount() {
		return pageCount;
	}

	public boolean isEncrypted() {
		return complete;
	}

	public boolean isLocked() {
		return converted;
	}

	public boolean isReadOnly() {
		return hidden;
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	/**
	 * setComplete changes what isEncrypted returns; setConverted and setHidden likewise feed
	 * isLocked and isReadOnly.
	 */
	public void setComplete(boolean complete) {
		this.complete = complete;
	}

	public void setConverted(boolean converted) {
		this.converted = converted;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	/**
	 * Each getter here returns the value copied from the DocumentInfo getter of the same name, so
	 * copying one instance from another keeps every value.
	 */
	public void copyFrom(DocumentInfo info) {
		timestamp =info.getTimestamp();
		title = info.getTitle();
		documentKey = info.getPath();
		payload = info.getData();	
		published = info.isValid();
		// The map object is shared with info, not copied, so later changes to it show in both.
		attributes = info.getProperties();
		complete = info.isEncrypted();
		converted = info.isLocked();
		hidden = info.isReadOnly();	
		pageCount = info.getPageCount();
		stale = info.isPrinted();		
		readOnly = info.isSecure();	
		filePath = info.getMimeType();
		sourceName = info.getUrl();
		contentType = info.getName();
		language = info.getDescription();
		checksum = info.getSource();
	}

	public void setTitle(String title) {
		this.title = title;		
	}

	public HashMap getProperties() {
		return attributes;
	}

	public Object getData() {
		return payload;
	}

	public boolean isPrinted() {
		return stale;
	}

	/**
	 * Changes what isPrinted returns.
	 */
	public void setStale(boolean stale) {
		this.stale = stale;
	}

	public boolean isSecure() {
		return readOnly;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getUrl() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public String getName() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getDescription() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getSource() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}
	
	
}
