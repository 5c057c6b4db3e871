package com.lowagie.text.pdf;

import java.io.OutputStream;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;

/** The product's way to a PDF writer on a document and stream. */
public class ZPdfWriter {

	private ZPdfWriter() {
	}

	public static PdfWriter a(Document document, OutputStream out) throws DocumentException {
		return PdfWriter.getInstance(document, out);
	}
}
