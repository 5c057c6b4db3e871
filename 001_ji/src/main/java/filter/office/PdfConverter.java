package filter.office;

import java.io.OutputStream;

import com.galranix.ooxml.pdf.api.PDFConverter;

import startji.logging.jiLogManager;

/** Writes a page of an office renderer as a one-page PDF, through the PDF converter. */
public class PdfConverter {

	private final String logName;
	private final PDFConverter converter = new PDFConverter();

	public PdfConverter(String logName, OfficeRenderer renderer, Object document, Object pageLayout) {
		this.logName = logName;
		converter.setRenderer(renderer);
	}

	/** The render result of the page, -1 when the conversion failed. */
	public int convertPage(OutputStream out, int page) {
		try {
			return converter.convertToPDF(out, page);
		} catch (Exception e) {
			jiLogManager.handleException(logName, e);
			return -1;
		}
	}

	public void writeError(OutputStream out, String message) throws Exception {
		converter.writeError(out, message);
	}
}
