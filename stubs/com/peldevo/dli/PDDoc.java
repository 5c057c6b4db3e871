// Stand-in for the JNI binding of the native PDF library (com.peldevo.dli), which cannot be had:
// an open document, here parsed by PDFBox 1.8 from the bytes its file system gave. An encrypted
// document is usable once a password opened it (the empty one is tried first).
package com.peldevo.dli;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.StandardDecryptionMaterial;

public class PDDoc {
	/** Permission operations as the callers name them; others need the owner password. */
	private static final int OPEN = 8, EDIT = 5, EXTRACT = 10;

	private final byte[] data;
	private PDDocument document;
	private boolean authorized;
	private final boolean encrypted;

	PDDoc(byte[] data) throws PDFLException {
		this.data = data;
		document = load();
		encrypted = document.isEncrypted();
		authorized = !encrypted || authorize("");
	}

	private PDDocument load() throws PDFLException {
		try {
			return PDDocument.load(new ByteArrayInputStream(data));
		} catch (IOException e) {
			throw new PDFLException("Cannot open document: " + e.getMessage(), e);
		}
	}

	/** Opens a fresh copy with the password; on success it replaces the current one. */
	private boolean authorize(String password) throws PDFLException {
		PDDocument attempt = load();
		try {
			attempt.openProtection(new StandardDecryptionMaterial(password));
		} catch (Exception e) {
			close(attempt);
			return false;
		}
		close(document);
		document = attempt;
		authorized = true;
		return true;
	}

	boolean isAuthorized() {
		return authorized;
	}

	PDDocument document() throws PDFLException {
		if (!authorized) {
			throw new PDFLException("The document needs a password");
		}
		return document;
	}

	/** 0 if the operation is granted with that password (null: as opened so far), -1 if not. */
	public int permRequest(int obj, int opr, String password) throws PDFLException {
		if (encrypted && (password != null ? !authorize(password) : !authorized)) {
			return -1;
		}
		if (!encrypted || opr == OPEN) {
			return 0;
		}
		AccessPermission ap = document.getCurrentAccessPermission();
		boolean granted = opr == EDIT ? ap.canModify() : opr == EXTRACT ? ap.canExtractContent() : ap.isOwnerPermission();
		return granted ? 0 : -1;
	}

	/** Zero-based page number. */
	public PDPage acquirePage(int n) throws PDFLException {
		List<?> pages = document().getDocumentCatalog().getAllPages();
		if (n < 0 || n >= pages.size()) {
			throw new PDFLException("No page " + (n + 1) + " in a document of " + pages.size());
		}
		return new PDPage(this, (org.apache.pdfbox.pdmodel.PDPage) pages.get(n));
	}

	public int getNumPages() throws PDFLException {
		return document().getNumberOfPages();
	}

	/** The Unicode word finder; encodings, ligature table and version are the library's defaults. */
	public PDWordFinder createWordFinder(Object outEncInfo, Object inEncInfo, Object ligatureTable, short algVersion,
			short flags, Object clientData) throws PDFLException {
		return new PDWordFinder(this);
	}

	public PDWordFinder createWordFinderEx() throws PDFLException {
		return new PDWordFinder(this);
	}

	/** The words of the text, as the word finder splits them, one space apart. */
	public String getWordSplitString(String text) throws PDFLException {
		return text.trim().replaceAll("\\s+", " ");
	}

	void close() {
		close(document);
	}

	private static void close(PDDocument d) {
		try {
			d.close();
		} catch (IOException e) {
			// nothing left to release
		}
	}
}
