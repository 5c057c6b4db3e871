package ji.persistence;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.util.Date;

import ji.logging.jiLogger;
import ji.parser.xml.XmlNode;

/**
 * An object stored as an XML document: its node tree under the root element, the creation and
 * last-modified times as attributes "created" and "modified" of that element (milliseconds).
 * Besides the tree it keeps the state of its last load or store: new, dirty (its stored copy needs
 * writing), locked (held elsewhere), failed (unreadable) or missing (not stored).
 */
public abstract class Persistable implements Serializable {
	private static final long serialVersionUID = 1L;

	protected XmlNode rootNode;
	protected String fileExtension = "";
	protected int source;
	protected Date createdDate;
	protected Date modifiedDate;
	private boolean newFlag = true;
	private boolean dirty = true;
	private boolean locked;
	private boolean failed;
	private boolean missing;

	/** Wraps an existing tree. */
	protected Persistable(int source, XmlNode root) {
		this.source = source;
		this.rootNode = root;
	}

	/** Builds the tree of the object with this id through {@link #makeRoot}. */
	protected Persistable(int source, String fileExtension, String id) throws Exception {
		this.source = source;
		this.fileExtension = fileExtension;
		this.rootNode = makeRoot(id);
	}

	protected abstract XmlNode makeRoot(String id) throws Exception;

	/** A new empty object of the same kind with this id, to read a stored copy into. */
	public abstract Persistable create(String id) throws Exception;

	public abstract String getExternalId();

	protected abstract String getDocType();

	protected abstract String getPublicId();

	public XmlNode getPersistentRoot() {
		return rootNode;
	}

	/** The id without the file extension. */
	public String toInternalId(String id) {
		if (id != null && fileExtension.length() > 0 && id.endsWith(fileExtension))
			id = id.substring(0, id.length() - fileExtension.length());
		return id;
	}

	/** Writes the document and closes the stream. */
	public void write(OutputStream out) throws IOException {
		rootNode.setAttribute("created", createdDate == null ? null : String.valueOf(createdDate.getTime()));
		rootNode.setAttribute("modified", modifiedDate == null ? null : String.valueOf(modifiedDate.getTime()));
		Writer w = new OutputStreamWriter(out, "UTF-8");
		try {
			w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE " + getDocType() + " PUBLIC \"" + getPublicId()
					+ "\" \"" + getDocType() + ".dtd\">\n");
			w.write(rootNode.toString());
		} finally {
			rootNode.setAttribute("created", null);
			rootNode.setAttribute("modified", null);
			w.close();
		}
		dirty = false;
	}

	/** Reads a stored copy into a new object made by {@link #create}; that copy is returned. */
	public Persistable read(InputStream in, jiLogger logger) throws Exception {
		Persistable copy = create(getExternalId());
		new XmlPersistenceHandler(logger).read(copy.rootNode, in);
		copy.createdDate = takeDate(copy.rootNode, "created");
		copy.modifiedDate = takeDate(copy.rootNode, "modified");
		copy.newFlag = false;
		copy.dirty = false;
		return copy;
	}

	private static Date takeDate(XmlNode root, String name) {
		String value = root.getAttribute(name);
		root.setAttribute(name, null);
		return value == null ? null : new Date(Long.parseLong(value));
	}

	/** Clears the marks of an earlier load or store. */
	public void prepare() {
		locked = failed = missing = false;
	}

	public boolean isNew() {
		return newFlag;
	}

	public void setNew(boolean isNew) {
		newFlag = isNew;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void markUnchanged() {
		dirty = false;
	}

	public void markLocked() {
		locked = true;
	}

	public void markFailed() {
		failed = true;
		dirty = true;
	}

	public void markMissing() {
		missing = true;
		dirty = true;
	}

	/** Neither unreadable nor missing. */
	public boolean isActive() {
		return !failed && !missing;
	}

	/** Whether a forced store may overwrite the stored copy: it is unreadable or missing. */
	public boolean isReplaceable() {
		return failed || missing;
	}

	public Date getTimestamp() {
		return modifiedDate;
	}

	/** Whether this was last modified before the given time (never modified counts as older). */
	public boolean isOlderThan(Date time) {
		return time != null && (modifiedDate == null || modifiedDate.before(time));
	}

	public void setCreated(Date date) {
		createdDate = date;
		modifiedDate = date;
	}

	public void setLastModified(Date date) {
		modifiedDate = date;
	}
}
