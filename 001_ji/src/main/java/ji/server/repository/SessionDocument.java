/*
 * Wraps a RepositoryDocument held in an HTTP session as a DocumentSink that one thread fills and
 * another reads at the same time. Writers push bytes through write and end with finish. Readers
 * call writeTo, which copies a saved document directly or streams it while saving goes on. The two
 * sides coordinate through this object's monitor with wait and notifyAll. When the session drops
 * it, the document is closed, its servlet-context entry is removed and, if requested, its content
 * is deleted.
 */
package ji.server.repository;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import ji.net.multipart.DocumentSink;

public class SessionDocument implements HttpSessionBindingListener, DocumentSink {
	private RepositoryDocument document;
	private String docId;
	private boolean reading;
	private boolean deleteOnUnbind;
	/**
	 * NEW while the document is empty, SAVING once writes arrive, SAVED after finish, READY when
	 * content already existed at construction.
	 */
	private int state;
	
	private final static int STATE_INVALID = -1;
	private final static int STATE_NEW = 0;
	private final static int STATE_SAVING = 1;
	private final static int STATE_SAVED = 2;
	private final static int STATE_READY = 3;
	
	public SessionDocument(String docId, RepositoryDocument doc, boolean deleteOnUnbind) {
		this.docId = docId;
		if (doc.getContentLength() == 0) {
			state = STATE_NEW;
		} else {
			state = STATE_READY;
		}
		this.document = doc;
		reading = false;
		this.deleteOnUnbind = deleteOnUnbind;
	}

	public RepositoryDocument getDocument() {
		return document;
	}

	public void valueBound(HttpSessionBindingEvent event) {
	}

	public void valueUnbound(HttpSessionBindingEvent event) {
		if (document != null) {
			document.close();
			event.getSession().getServletContext().removeAttribute("iviewProControlDoc_" + docId);
			if (deleteOnUnbind) {
				document.finish();
			}
		}
	}

	public boolean isSaved() {
		return state == STATE_SAVED || state == STATE_READY;
	}

	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	/**
	 * Each write and each finish wakes any reader blocked in writeTo. The reader releases the
	 * monitor only while waiting.
	 */
	public synchronized void write(byte[] b, int offset, int length) throws IOException {
		state = STATE_SAVING;
		document.writeBytes(b, offset, length);
		super.notifyAll();
	}

	public synchronized void finish() {
		state  = STATE_SAVED;
		super.notifyAll();
	}

	public byte[] getBytes() throws IOException {
		throw new IOException("getBytes not permitted.");
	}

	/**
	 * During saving, each wakeup reads at most 10240 bytes from the current offset, and the final
	 * loop drains the rest up to the content length. A 25000-byte write gives one 10240-byte read;
	 * after finish, the drain reads 10240 and then 4520. Interrupts are ignored.
	 */
	public synchronized void writeTo(OutputStream os) throws IOException {
		if (isSaved()) {
			document.writeTo(os);
		} else {
			// Wait for start of document
			while (state == STATE_NEW) {
				try {
					super.wait();
				} catch (InterruptedException e2) {}
			}
			reading = true;
			long offset = 0;
			// Stream content while the document is being saved
			byte[] buff = new byte[10240];
			int bytesWritten;
			while (state == STATE_SAVING) {
				try {
					super.wait();
				} catch (InterruptedException e1) {}
				bytesWritten = document.readBytes(offset, buff, 0, buff.length);
				if (bytesWritten > 0) {
					offset += bytesWritten;
					os.write(buff, 0, bytesWritten);
				}
			}
			while (offset < document.getContentLength()) {
				bytesWritten = document.readBytes(offset, buff, 0, buff.length);
				offset += bytesWritten;
				os.write(buff, 0, bytesWritten);
			}
			reading = false;
		}
	}

	public InputStream getInputStream() throws IOException {
		throw new IOException("Invalid use of method.");
	}

	public long getLength() throws IOException {
		if (document != null) {
			return document.getContentLength();
		}
		return -1;
	}

	public void flush() throws IOException {
		// not required
	}
	
	public String getTitle() {
		if (document == null) {
			return null;
		}
		return document.getTitle();
	}
	
	public String getContentType() {
		if (document == null) {
			return null;
		}
		return document.getContentType();
	}

	public long getSize() {
		if (document == null) {
			return -1;
		}
		return document.getContentLength();
	}
	
	public Date getDate() {
		return document.getLastModified();
	}
	
	@Override
	public String toString() {
		String stateString = null;
		switch (state) {
		case STATE_INVALID:
			stateString = "invalid";
			break;
		case STATE_NEW:
			stateString = "new";
			break;
		case STATE_SAVING:
			stateString = "saving";
			break;
		case STATE_SAVED:
			stateString = "saved";
			break;
		case STATE_READY:
			stateString = "ready";
			break;
		default:
			stateString = "unknown";
			break;
		}
		return "jiControlDoc [docId=" + docId + ", state=" + stateString + ", document=" + document + "]";
	}
	
}
