// Stand-in for the JNI binding of the native PDF library (com.peldevo.dli), which cannot be had:
// its static entry points. No native code is loaded: initLibs/isLibraryOK answer as a loaded
// library would, and documents, pages, words and annotations are PDFBox 1.8's.
package com.peldevo.dli;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSBoolean;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;

import com.peldevo.dli.support.ASAtom;
import com.peldevo.dli.support.ASFileSys;

public class PDJNI {
	/** Version of the binding build that goes with garrarel.pdf.jiPDFv2: major, minor, build. */
	private static final int[] VERSION = { 4, 0, 66 };
	private static final ASFileSys DEFAULT_FILE_SYS = new ASFileSys(null);

	private static boolean libraryOK;
	private static int clients, docs;
	private static ASFileSys registered;
	private static final Map<String, ASAtom> atoms = new HashMap<String, ASAtom>();
	private static final Map<ASAtom, String> atomNames = new IdentityHashMap<ASAtom, String>();

	/** Loads the libraries the binding needs from libPath; here there are none to load. */
	public static synchronized void initLibs(String libPath, boolean option) {
		libraryOK = true;
	}

	public static synchronized void deinitLibs() {
		libraryOK = false;
	}

	public static synchronized boolean isLibraryOK() {
		return libraryOK;
	}

	/** Part 1 major, 2 minor, 3 build. */
	public static int ViewerVersion(boolean secure, int part) {
		return part >= 1 && part <= 3 ? VERSION[part - 1] : 0;
	}

	/** Starts a client session; PDFBox needs neither the font, CMap nor Unicode folders. */
	public static synchronized void PDFLInitI(String[] fontPaths, String cMapDir, String unicodeDir, JNIUtil caller)
			throws PDFLException {
		clients++;
	}

	public static synchronized void PDFLTermI() throws PDFLException {
		if (clients == 0) {
			throw new PDFLException("Library not initialized");
		}
		clients--;
	}

	public static synchronized int getClientCount() {
		return clients;
	}

	public static synchronized int getDocCount() {
		return docs;
	}

	public static synchronized int getFileSysCount() {
		return registered == null ? 0 : 1;
	}

	public static synchronized ASAtom ASAtomFromString(String s) throws PDFLException {
		if (s == null) {
			throw new PDFLException("No atom for null");
		}
		ASAtom atom = atoms.get(s);
		if (atom == null) {
			atom = new ASAtom(atoms.size());
			atoms.put(s, atom);
			atomNames.put(atom, s);
		}
		return atom;
	}

	public static synchronized String ASAtomGetString(ASAtom atom) throws PDFLException {
		String s = atomNames.get(atom);
		if (s == null) {
			throw new PDFLException("Unknown atom");
		}
		return s;
	}

	public static synchronized void PDFLJNIASFileSysSetFSObjectI(PDFLJNIASFileSys fileSys) {
		registered = new ASFileSys(fileSys);
	}

	public static synchronized void PDFLJNIASFileSysReleaseFSObjectI() {
		registered = null;
	}

	public static ASFileSys ASGetDefaultFileSys() {
		return DEFAULT_FILE_SYS;
	}

	/** The registered file system of that name, or null. */
	public static synchronized ASFileSys ASFileGetFileSysByName(ASAtom name) throws PDFLException {
		return registered != null && registered.isNamed(ASAtomGetString(name)) ? registered : null;
	}

	public static ASPathName ASFileSysCreatePathName(ASFileSys fileSys, ASAtom pathType, String path, Object mustBeZero)
			throws PDFLException {
		String type = ASAtomGetString(pathType);
		if (!type.equals("Cstring") && !type.equals("POSIXPath")) {
			throw new PDFLException("Unknown path type " + type);
		}
		return new ASPathName(fileSys, path);
	}

	/**
	 * Opens a document through fileSys (null: the path's, else the default). An encrypted one the
	 * empty password does not open goes to authProc, and must be opened by a password by then.
	 */
	public static PDDoc PDDocOpenExI(ASPathName path, ASFileSys fileSys, PDAuthProcEx authProc, Object authData,
			boolean doRepair) throws PDFLException {
		ASFileSys fs = fileSys != null ? fileSys : path.fileSys != null ? path.fileSys : DEFAULT_FILE_SYS;
		PDDoc doc = new PDDoc(fs.readFile(path.path));
		if (!doc.isAuthorized() && (authProc == null || !authProc.authProc(doc, authData) || !doc.isAuthorized())) {
			doc.close();
			throw new PDFLException("The document needs a password: " + path);
		}
		synchronized (PDJNI.class) {
			docs++;
		}
		return doc;
	}

	public static void PDDocCloseI(PDDoc doc) throws PDFLException {
		doc.close();
		synchronized (PDJNI.class) {
			docs--;
		}
	}

	public static int PDDocGetNumPages(PDDoc doc) throws PDFLException {
		return doc.getNumPages();
	}

	public static void PDPageGetCropBox(PDPage page, ASFixedRectHolder holder) throws PDFLException {
		page.getCropBox(holder);
	}

	public static void PDPageGetFlippedMatrix(PDPage page, ASFixedMatrixHolder holder) throws PDFLException {
		holder.value = page.flippedMatrix();
	}

	public static int PDPageGetNumAnnots(PDPage page) throws PDFLException {
		return page.annotations().size();
	}

	public static PDAnnot PDPageGetAnnot(PDPage page, int n) throws PDFLException {
		return page.annotation(n);
	}

	public static ASAtom PDAnnotGetSubtype(PDAnnot annot) throws PDFLException {
		return ASAtomFromString(annot.annotation.getSubtype());
	}

	public static int PDAnnotGetFlags(PDAnnot annot) throws PDFLException {
		return annot.annotation.getAnnotationFlags();
	}

	/** Flag 2 hides the annotation from drawing. */
	public static void PDAnnotSetFlags(PDAnnot annot, int flags) throws PDFLException {
		annot.annotation.setAnnotationFlags(flags);
	}

	public static CosObj PDAnnotGetCosObj(PDAnnot annot) throws PDFLException {
		return new CosObj(annot.annotation.getDictionary());
	}

	/** The value under the key; the null object if there is none. */
	public static CosObj CosDictGet(CosObj dict, ASAtom key) throws PDFLException {
		if (dict == null || !(dict.base instanceof COSDictionary)) {
			throw new PDFLException("Not a dictionary");
		}
		return new CosObj(((COSDictionary) dict.base).getDictionaryObject(COSName.getPDFName(ASAtomGetString(key))));
	}

	/** 0 null, 1 integer, 2 real, 3 boolean, 4 name, 5 string, 6 dictionary, 7 array, 8 stream. */
	public static short CosObjGetType(CosObj obj) throws PDFLException {
		COSBase b = obj == null ? null : obj.base;
		return (short) (b instanceof COSInteger ? 1 : b instanceof COSFloat ? 2 : b instanceof COSBoolean ? 3
				: b instanceof COSName ? 4 : b instanceof COSString ? 5 : b instanceof COSStream ? 8
				: b instanceof COSDictionary ? 6 : b instanceof COSArray ? 7 : 0);
	}

	/** The string's text; its length in bytes goes to length. */
	public static String CosCopyStringValue(CosObj obj, IntHolder length) throws PDFLException {
		if (obj == null || !(obj.base instanceof COSString)) {
			throw new PDFLException("Not a string");
		}
		COSString s = (COSString) obj.base;
		length.value = s.getBytes().length;
		return s.getString();
	}
}
