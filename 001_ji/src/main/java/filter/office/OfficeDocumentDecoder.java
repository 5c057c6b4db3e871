package filter.office;

import com.galranix.ooxml.pdf.api.PDFConverter;
import com.sanatech.util.api.StatusListener;

import ji.document.DocumentModel;
import ji.filter.FilterConfig2;
import ji.logging.jiLogger;

/** The decoder of the office filter: documents are opened and laid out by the POI renderer. */
public class OfficeDocumentDecoder extends OfficeDecoder {

	/** The system font finder goes to the font registry, for fonts the PDF conversion needs. */
	public OfficeDocumentDecoder(String logName, DocumentModel doc, OfficeFilter filter, FilterConfig2 options) throws Exception {
		super(logName, doc, filter, options);
		PDFConverter.setBelbeTia(belbeTia);
	}

	@Override
	protected String getLogPrefix() {
		return officeFilter.getLogPrefix();
	}

	@Override
	protected void openDocument(jiLogger logger, StatusListener status) throws Exception {
		renderer = new ServerVersionChecker(logger, status);
	}
}
