// Stand-in for the JNI binding of the native PDF library (com.peldevo.dli), which cannot be had:
// a word the word finder found on a page, with its outline(s) in user space.
package com.peldevo.dli;

import java.util.List;

public class PDWord {
	private final String text;
	private final List<ASFixedQuad> quads;

	PDWord(String text, List<ASFixedQuad> quads) {
		this.text = text;
		this.quads = quads;
	}

	public int getNumQuads() {
		return quads.size();
	}

	/** False if the word has no quad n. */
	public boolean getNthQuad(short n, ASFixedQuadHolder holder) throws PDFLException {
		if (n < 0 || n >= quads.size()) {
			return false;
		}
		holder.value = quads.get(n);
		return true;
	}

	public void getString(StringHolder holder) throws PDFLException {
		holder.value = text;
	}

	public void getASText(int flags, ASTextHolder holder) throws PDFLException {
		holder.value = new ASText(text);
	}
}
