package ji.filter;

import java.awt.Graphics2D;
import java.awt.Rectangle;

import ji.io.DataSource;

/**
 * A document decoder an external filter host names: it opens a document, reports its pages
 * (sizes in 1/72 inch) and draws them, band by band, onto a Graphics2D.
 */
public interface Decoder {

	void initialize(FilterContext context);

	/** How sure the decoder is that data holds its format (6: not recognised). */
	int detect(DataSource data);

	boolean open(String fileName, DataSource data);

	int getPageCount();

	int getPageWidth(int page);

	int getPageHeight(int page);

	/** 0, 90, 180 or 270. */
	int getRotation(int page);

	Object getDocumentInfo();

	Object getDocumentType();

	Object getLayout();

	void preparePage(int page, float zoom);

	void renderPage(Graphics2D g, int page, float zoom, Rectangle clip);

	void endRender();

	void close();
}
