// Stand-in for the JNI binding of the native PDF library (com.peldevo.dli), which cannot be had:
// an annotation of a page, here a PDFBox annotation.
package com.peldevo.dli;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

public class PDAnnot {
	final PDAnnotation annotation;

	PDAnnot(PDAnnotation annotation) {
		this.annotation = annotation;
	}

	public void getRect(ASFixedRectHolder holder) throws PDFLException {
		PDRectangle r = annotation.getRectangle();
		if (r == null) {
			throw new PDFLException("Annotation without /Rect");
		}
		holder.value = PDPage.toRect(r);
	}
}
