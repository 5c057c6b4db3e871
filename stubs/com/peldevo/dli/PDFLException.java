// Stand-in for the JNI binding of the native PDF library (com.peldevo.dli), which cannot be had:
// the exception its calls raise.
package com.peldevo.dli;

public class PDFLException extends Exception {
	public PDFLException(String message) {
		super(message);
	}

	public PDFLException(String message, Throwable cause) {
		super(message, cause);
	}
}
