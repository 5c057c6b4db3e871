// Stand-in for the JNI binding of the native PDF library (com.peldevo.dli), which cannot be had:
// the callback asked to authorize the opening of an encrypted document.
package com.peldevo.dli;

public interface PDAuthProcEx {
	boolean authProc(PDDoc doc, Object data) throws PDFLException;
}
