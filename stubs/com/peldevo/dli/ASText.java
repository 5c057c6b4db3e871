// Stand-in for the JNI binding of the native PDF library (com.peldevo.dli), which cannot be had:
// a text object of the library (Unicode text that can be read back in a script).
package com.peldevo.dli;

public class ASText {
	private String text;

	ASText(String text) {
		this.text = text;
	}

	/** Java strings hold every script, so the text comes back whatever script is asked for. */
	public String getScriptText(int script) throws PDFLException {
		if (text == null) {
			throw new PDFLException("Text object destroyed");
		}
		return text;
	}

	public void destroy() throws PDFLException {
		text = null;
	}
}
