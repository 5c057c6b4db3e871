package ji.image;

import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.image.PixelGrabber;

import ji.document.DocumentModel;

/**
 * Copies a page drawn band by band into its raster: each band drawn into the band image (whose
 * producer this reads) is grabbed (process), then its rows are written below the rows written so far.
 */
public class BandRenderer {

	private final ImageProducer source;
	private final int x, y, width, height;
	private final ImageRenderer target;
	private int[] pixels;
	private int status, row;
	private boolean color;

	public BandRenderer(String logName, DocumentModel document, PageBitmap page, Object unused, ImageProducer source, int x, int y,
			int width, int height, int top, ImageRenderer target, int step) {
		this.source = source;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.target = target;
		row = top;
	}

	/** Forgets the last band's pixels before the next band is drawn. */
	public void reset() {
		pixels = null;
		status = 0;
	}

	public void beginBand() {
		reset();
	}

	/** Grabs the band as it is drawn now (waiting at most ms, 0 without limit); false when it could not. */
	public boolean process(long ms, boolean wait) throws InterruptedException {
		int[] band = new int[width * height];
		PixelGrabber pg = new PixelGrabber(source, x, y, width, height, band, 0, width);
		boolean ok = pg.grabPixels(ms);
		status = pg.getStatus();
		pixels = ok ? band : null;
		return ok;
	}

	public boolean processBand(long ms, boolean wait) throws InterruptedException {
		return process(ms, wait);
	}

	/** The grab's ImageObserver flags. */
	public int getStatus() {
		return status;
	}

	/** The ERROR (0x40) and ABORT (0x80) flags of the grab. */
	public int getErrorMask() {
		return status & (ImageObserver.ERROR | ImageObserver.ABORT);
	}

	/** Writes rows from..to-1 of the grabbed band as the next rows of the page. */
	public void writeRows(int from, int to) {
		to = Math.min(to, height);
		if (pixels == null || to <= from) {
			return;
		}
		byte[] b = new byte[(to - from) * width * 3];
		for (int i = from * width, j = 0; i < to * width; i++) {
			int r = pixels[i] >> 16 & 0xff, g = pixels[i] >> 8 & 0xff, bl = pixels[i] & 0xff;
			b[j++] = (byte) r;
			b[j++] = (byte) g;
			b[j++] = (byte) bl;
			color |= r != g || g != bl;
		}
		target.writeRows(b, b.length, row + 1, row + 1 + to - from, 3, true, 0);
		row += to - from;
	}

	public void writeBand(int from, int to) {
		writeRows(from, to);
	}

	/** Whether any pixel written was not gray. */
	public boolean isColor() {
		return color;
	}

	public boolean hasColor() {
		return color;
	}

	public void release() {
		pixels = null;
	}

	public void dispose() {
		release();
	}
}
