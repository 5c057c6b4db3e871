package lorvarix.filter.email;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.imageio.ImageIO;
import javax.swing.JEditorPane;

import ji.document.DocumentModel;
import ji.filter.ConversionRequest;
import ji.image.PageBitmap;
import ji.io.DataSource;
import ji.v1event.EventSink;

/**
 * Lays a message out with a Swing text kit (headers, then the body) at the page width and cuts it
 * into pages of the page height (points, 72 to the inch); a page is drawn at the scale into the
 * page bitmap's image and, for an output that is a stream, written to it as PNG.
 */
public abstract class MessageWriter {

	protected final MessageSource source;
	protected final DocumentModel document;
	private DataSource input;
	private JEditorPane pane;
	private int pageWidth = 597, pageHeight = 842, pageCount = 1;
	private double scale = 1;

	protected MessageWriter(MessageSource source, DocumentModel document) {
		this.source = source;
		this.document = document;
	}

	/** The pane holding the laid-out headers and body. */
	protected abstract JEditorPane createPane(String body) throws Exception;

	public void setInput(DataSource input) {
		this.input = input;
	}

	public void setPage(PageBitmap page, int width, int height, int flags) {
		pageWidth = width;
		pageHeight = height;
	}

	public void setScale(double scale) {
		this.scale = scale;
	}

	/** Reads the body (UTF-8) from the input and lays it out. */
	public void render(DataSource in, PageBitmap page, EventSink sink) throws Exception {
		if (in != null) {
			input = in;
		}
		String body = input != null ? new String(MessageSource.readAll(input), "UTF-8") : "";
		pane = createPane(body);
		pane.setSize(pageWidth, Short.MAX_VALUE);
		Dimension d = pane.getPreferredSize();
		pane.setSize(pageWidth, d.height);
		pageCount = Math.max(1, (d.height + pageHeight - 1) / pageHeight);
		page.setPageCount(pageCount);
	}

	public int getPageCount() {
		return pageCount;
	}

	public int getPageWidth(int page) {
		return pageWidth;
	}

	public int getPageHeight(int page) {
		return pageHeight;
	}

	/** Draws the bitmap's page (1-based) into its image; a stream output receives it as PNG. */
	public void write(String mimeType, ConversionRequest.Output output, PageBitmap page, EventSink sink, DocumentModel doc,
			Hashtable options) throws IOException {
		int n = Math.min(Math.max(page.pageNumber, 1), pageCount);
		int w = (int) Math.ceil(pageWidth * scale), h = (int) Math.ceil(pageHeight * scale);
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, w, h);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.scale(scale, scale);
		g.clipRect(0, 0, pageWidth, pageHeight);
		g.translate(0, -(n - 1) * pageHeight);
		pane.print(g);
		g.dispose();
		page.image = image;
		page.setWidth(w);
		page.setHeight(h);
		if (output instanceof OutputStream) {
			ImageIO.write(image, "png", (OutputStream) output);
		}
	}

	public void release(PageBitmap page) {
		pane = null;
		input = null;
	}

	public void conversionComplete() {
		input = null;
	}

	public void conversionFailed() {
		pane = null;
		input = null;
	}
}
