/*
 * Stand-in for the content engine client API (com.filenet.api), whose server can't be had here: the engine
 * keeps its object stores, folders and versioned documents in a directory on this machine (see core.Connection).
 */
package com.filenet.api.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import com.filenet.api.collection.ContentElementList;
import com.filenet.api.constants.AccessRight;
import com.filenet.api.constants.AutoClassify;
import com.filenet.api.constants.CheckinType;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.constants.ReservationType;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.meta.ClassDescription;
import com.filenet.api.util.Id;
import com.filenet.api.util.UserContext;

/**
 * One version of a document. Its properties live in docs/&lt;id&gt;.properties, its content in docs/&lt;id&gt;.content.
 * Versions of one series share VersionSeries; checkout makes a reservation object that checkin and save turn
 * into the new current version (major: next whole number, minor: next minor number), or that cancelCheckout
 * and save delete. The access mask of a user is Access.&lt;user&gt;, else Access, else every right.
 */
public class Document {
	private final ObjectStore store;
	private final Properties p;
	private ContentTransfer content;
	private Document pendingReservation;
	private boolean checkedIn;
	private boolean cancelled;

	Document(ObjectStore store, Properties p) {
		this.store = store;
		this.p = p;
	}

	static Document create(ObjectStore store, String classId) {
		Properties p = new Properties();
		p.setProperty("Id", Id.createId().toString());
		p.setProperty("VersionSeries", Id.createId().toString());
		p.setProperty("Class", classId == null ? "Document" : classId);
		p.setProperty("MajorVersionNumber", "0");
		p.setProperty("MinorVersionNumber", "0");
		p.setProperty("IsCurrentVersion", "false");
		return new Document(store, p);
	}

	static Document load(ObjectStore store, Id id) {
		File f = file(store, id.toString(), ".properties");
		if (!f.isFile())
			throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, "Document " + id + " not found in " + store.name);
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(f)) {
			p.load(in);
		} catch (IOException e) {
			throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, e.toString());
		}
		return new Document(store, p);
	}

	private static File file(ObjectStore store, String id, String ext) {
		return new File(new File(store.dir, "docs"), id + ext);
	}

	private int number(String name) {
		return Integer.parseInt(p.getProperty(name, "0"));
	}

	private boolean flag(String name) {
		return Boolean.parseBoolean(p.getProperty(name));
	}

	public Id get_Id() {
		return new Id(p.getProperty("Id"));
	}

	public String getClassName() {
		return p.getProperty("Class");
	}

	public ClassDescription get_ClassDescription() {
		return new ClassDescription(getClassName());
	}

	public Integer get_MajorVersionNumber() {
		return number("MajorVersionNumber");
	}

	public Integer get_MinorVersionNumber() {
		return number("MinorVersionNumber");
	}

	public String get_MimeType() {
		return p.getProperty("MimeType");
	}

	public void set_MimeType(String mimeType) {
		if (mimeType == null)
			p.remove("MimeType");
		else
			p.setProperty("MimeType", mimeType);
	}

	public Boolean get_IsCurrentVersion() {
		return flag("IsCurrentVersion");
	}

	public Boolean get_IsReserved() {
		return flag("IsReserved");
	}

	public boolean isLocked() {
		return p.getProperty("LockOwner", "").length() > 0;
	}

	public String get_LockOwner() {
		return p.getProperty("LockOwner");
	}

	public Integer getAccessAllowed() {
		String mask = p.getProperty("Access." + UserContext.currentUser(), p.getProperty("Access"));
		return mask == null ? -1 : Integer.parseInt(mask);
	}

	private void require(AccessRight right) {
		if ((getAccessAllowed() & right.getValue()) == 0)
			throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED, right + " right denied to " + UserContext.currentUser());
	}

	public Document get_Reservation() {
		if (pendingReservation != null)
			return pendingReservation;
		String id = p.getProperty("Reservation");
		return id == null ? null : load(store, new Id(id));
	}

	public void set_ContentElements(ContentElementList elements) {
		// Only the first content element is kept, and an empty list drops any pending content,
		// unlike the public Document, which keeps every element of the list.
		content = elements.isEmpty() ? null : (ContentTransfer) elements.get(0);
	}

	public InputStream accessContentStream(int index) {
		try {
			// The index is ignored and the version's single .content file is always opened, unlike
			// the public API, where the index picks one content element.
			return new FileInputStream(file(store, p.getProperty("Id"), ".content"));
		} catch (IOException e) {
			throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, e.toString());
		}
	}

	/**
	 * The reservation type and reservation properties are ignored in this stub, unlike the public
	 * API, which applies them to the reservation it creates.
	 */
	public void checkout(ReservationType type, Id reservationId, String reservationClass, Object reservationProperties) {
		if (!get_IsCurrentVersion())
			throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED, "Only the current version of a document can be checked out");
		if (get_IsReserved())
			throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED, "The document is already checked out");
		if ((getAccessAllowed() & (AccessRight.MAJOR_VERSION.getValue() | AccessRight.MINOR_VERSION.getValue())) == 0)
			throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED, "Check-out denied to " + UserContext.currentUser());
		Properties r = (Properties) p.clone();
		r.setProperty("Id", (reservationId == null ? Id.createId() : reservationId).toString());
		r.setProperty("IsCurrentVersion", "false");
		r.setProperty("ReservationOf", p.getProperty("Id"));
		r.remove("Reservation");
		if (reservationClass != null)
			r.setProperty("Class", reservationClass);
		pendingReservation = new Document(store, r);
		p.setProperty("IsReserved", "true");
		p.setProperty("Reservation", r.getProperty("Id"));
	}

	/** Cancels the check-out: the reservation returned is deleted, and this version freed, when it is saved. */
	public Document cancelCheckout() {
		Document r = get_Reservation();
		r.cancelled = true;
		return r;
	}

	/**
	 * The auto-classify argument is ignored in this stub, unlike the public API, where it decides
	 * whether content is classified at check-in.
	 */
	public void checkin(AutoClassify autoClassify, CheckinType type) {
		require(type == CheckinType.MAJOR_VERSION ? AccessRight.MAJOR_VERSION : AccessRight.MINOR_VERSION);
		if (type == CheckinType.MAJOR_VERSION) {
			p.setProperty("MajorVersionNumber", String.valueOf(number("MajorVersionNumber") + 1));
			p.setProperty("MinorVersionNumber", "0");
		} else {
			p.setProperty("MinorVersionNumber", String.valueOf(number("MinorVersionNumber") + 1));
		}
		checkedIn = true;
	}

	/**
	 * The refresh mode is ignored, so the object's properties are never refetched after saving,
	 * unlike the public API with RefreshMode.REFRESH.
	 */
	public void save(RefreshMode mode) {
		String id = p.getProperty("Id");
		try {
			Files.createDirectories(file(store, id, "").getParentFile().toPath());
			String of = p.getProperty("ReservationOf");
			File target = file(store, id, ".content");
			if (cancelled) {
				Document previous = load(store, new Id(of));
				previous.p.remove("IsReserved");
				previous.p.remove("Reservation");
				previous.write();
				file(store, id, ".properties").delete();
				target.delete();
				return;
			}
			if (content != null) {
				try (InputStream in = content.source) {
					Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				if (p.getProperty("MimeType") == null && content.contentType != null)
					p.setProperty("MimeType", content.contentType);
				content = null;
			} else if (of != null && !target.exists() && file(store, of, ".content").exists()) {
				Files.copy(file(store, of, ".content").toPath(), target.toPath());
			}
			if (checkedIn) {
				if (of != null) {
					Document previous = load(store, new Id(of));
					previous.p.setProperty("IsCurrentVersion", "false");
					previous.p.remove("IsReserved");
					previous.p.remove("Reservation");
					previous.write();
					p.remove("ReservationOf");
				}
				p.setProperty("IsCurrentVersion", "true");
				p.setProperty("IsReserved", "false");
				checkedIn = false;
			}
			write();
			if (pendingReservation != null) {
				pendingReservation.save(mode);
				pendingReservation = null;
			}
		} catch (IOException e) {
			throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED, "Could not save " + id + ": " + e);
		}
	}

	private void write() throws IOException {
		try (OutputStream out = new FileOutputStream(file(store, p.getProperty("Id"), ".properties"))) {
			p.store(out, null);
		}
	}
}
