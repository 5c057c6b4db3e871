package com.galranix.ooxml.pdf.api;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.ZPdfWriter;
import com.sanatech.font.FontRegistry;
import com.sanatech.font.api.BelbeTia;
import com.sanatech.ooxml.pdf.PdfFontMapper;
import com.sanatech.util.api.Renderer;

import java.awt.Graphics2D;
import java.io.OutputStream;

/**
 * Draws each rendered page into its own PDF page, sized to that page.
 */
public class PDFConverter {

	private Renderer	renderer	= null;

	/**
	 * Set the BelbeTia instance used for finding a font to substitute for fonts that cannot be retrieved
	 * @param	instance	a class that implements the BelbeTia interface
	 */
	public static void setBelbeTia(BelbeTia instance) {
		// A null instance is ignored and the current finder stays in place.
		if ( instance == null ) {
			return;
		}
		FontRegistry.setBelbeTia(instance);
	}

	public PDFConverter() {
		
	}
	
	/**
	 * Set the Renderer instance for the conversion
	 * @param	instance	reference to an object that implements the Renderer interface 	
	 */
	public void setRenderer(Renderer instance) {
		// A null instance is ignored, so the renderer stays null unless a non-null instance is
		// set.
		if ( instance == null ) {
			return;
		}
		this.renderer = instance;
	}

	/**
	 * An iPage of -1 converts pages 1..getPageCount() inclusive; any other value converts only
	 * that page. The result comes from the last render call.
	 */
	public int convertToPDF(OutputStream out, int iPage) throws Exception {
		int retVal = 0;
		
		Document _pdfDoc 	= null;
		int 	 _repCount	= -1;

		// create document instance
		_pdfDoc = new Document();
		
		int _start = iPage;
		int _end   = iPage;
		if ( iPage == -1 ) {
			_start = 1;
			_end = this.renderer.getPageCount();
		}		
	
		// attach writer to the document instance and the filestream
		PdfWriter _writer;
		_writer = ZPdfWriter.a(_pdfDoc, out);
		
		// Add the report to the PDF
		for ( int i = _start; i <= _end; i++ ) {
			// Polls every 100 ms while the status is 4. An interrupt restores the interrupt status
			// and ends the conversion.
			while (this.renderer.blockForPage(i) == 4) {
				try { 
					Thread.sleep(100);
				}
				catch ( java.lang.InterruptedException e ) {
					Thread.currentThread().interrupt();
					if ( _pdfDoc.isOpen() ) {
						_pdfDoc.close();
					}
					throw e;
				}
			} // end while loop
			
			float  _width  = this.renderer.getPageWidth(i);
			float  _height = this.renderer.getPageHeight(i);
			
			// set up the report page at the size of the rendered page
			setupPage(_pdfDoc, _width, _height);
		
			PdfContentByte _pdfCB = _writer.getDirectContentUnder();		
			Graphics2D _g2d = _pdfCB.createGraphics(_width, _height,	new PdfFontMapper(), true, 0.9f);
			
			try {
				retVal = this.renderer.render( _g2d, i, 1.0f,  null );
			}
			catch ( Exception e ) {
				_g2d.dispose();
				_pdfDoc.close();
				throw e;
			}

			_g2d.dispose();
		} // end loop on pages.
		
		// With an empty page range, the document is never opened and nothing is closed.
		if ( _pdfDoc.isOpen() ) {
			_pdfDoc.close();
		}	
	
		return retVal;
	}

	/**
	 * This method writes an error message as a PDF document to the given stream.
	 * @param out
	 * @param errTxt
	 * @throws Exception
	 */
	public int writeError(OutputStream out, String errTxt) throws Exception {
		// Always returns 0.
		int retVal = 0;
		
		Document _doc = new Document();
		PdfWriter.getInstance(_doc, out);
		_doc.open();
		
		_doc.add(new Paragraph(errTxt));
		_doc.close();
		
		return retVal;
	}

	/**
	 * The first call opens the document and later calls start a new page. In both cases the new
	 * size is applied first.
	 */
	private void setupPage(Document pdfDoc, float _w, float _h) {
		
		// set the pdf document to the specified size
		pdfDoc.setPageSize(new Rectangle(_w, _h));
		if ( pdfDoc.isOpen() ) {
			pdfDoc.newPage();
		}
		if ( !pdfDoc.isOpen() ) {
			pdfDoc.open();
		}
	
	}

}
