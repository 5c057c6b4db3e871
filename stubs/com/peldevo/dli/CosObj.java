// Stand-in for the JNI binding of the native PDF library (com.peldevo.dli), which cannot be had:
// a low-level (Cos) object of a document, here a PDFBox COS object; null is the null object.
package com.peldevo.dli;

import org.apache.pdfbox.cos.COSBase;

public class CosObj {
	final COSBase base;

	CosObj(COSBase base) {
		this.base = base;
	}
}
