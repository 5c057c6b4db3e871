// Stand-in for the JNI binding of the native PDF library (com.peldevo.dli), which cannot be had:
// a page of an open document. Drawing is done by PDFBox 1.8's PageDrawer: the caller's matrix
// maps user space to device pixels (y down, as PDJNI.PDPageGetFlippedMatrix gives it, scaled);
// destRect names the pixel columns left..right and rows bottom..top (exclusive) to deliver,
// clipped to clipRect, and updateRect (user space) limits what is drawn. Rows come top first,
// (right - left) * pixelBytes bytes each padded to a multiple of 4: DeviceGray 1 byte per pixel,
// DeviceRGB R,G,B after an unused byte when pixelBytes is 4; the background is white. Hidden annotations are not drawn.
package com.peldevo.dli;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdfviewer.PageDrawer;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

import com.peldevo.dli.support.ASAtom;

public class PDPage {
	final PDDoc doc;
	final org.apache.pdfbox.pdmodel.PDPage page;

	PDPage(PDDoc doc, org.apache.pdfbox.pdmodel.PDPage page) {
		this.doc = doc;
		this.page = page;
	}

	static ASFixedRect toRect(PDRectangle r) {
		ASFixedRect rect = new ASFixedRect();
		rect.left = new com.peldevo.dli.support.ASFixed(r.getLowerLeftX());
		rect.bottom = new com.peldevo.dli.support.ASFixed(r.getLowerLeftY());
		rect.right = new com.peldevo.dli.support.ASFixed(r.getUpperRightX());
		rect.top = new com.peldevo.dli.support.ASFixed(r.getUpperRightY());
		return rect;
	}

	public void getCropBox(ASFixedRectHolder holder) throws PDFLException {
		holder.value = toRect(page.findCropBox());
	}

	public void getMediaBox(ASFixedRectHolder holder) throws PDFLException {
		holder.value = toRect(page.findMediaBox());
	}

	/** 0, 90, 180 or 270. */
	public int getRotate() throws PDFLException {
		return ((page.findRotation() % 360) + 360) % 360;
	}

	List<?> annotations() throws PDFLException {
		try {
			return page.getAnnotations();
		} catch (IOException e) {
			throw new PDFLException("Cannot read the annotations: " + e.getMessage(), e);
		}
	}

	PDAnnot annotation(int n) throws PDFLException {
		List<?> list = annotations();
		if (n < 0 || n >= list.size()) {
			throw new PDFLException("No annotation " + n + " on the page");
		}
		return new PDAnnot((PDAnnotation) list.get(n));
	}

	/** User space to 72 dpi device space with y down, origin at the turned crop box's top left. */
	ASFixedMatrix flippedMatrix() throws PDFLException {
		PDRectangle c = page.findCropBox();
		float l = c.getLowerLeftX(), b = c.getLowerLeftY(), r = c.getUpperRightX(), t = c.getUpperRightY();
		ASFixedMatrix m = new ASFixedMatrix();
		switch (getRotate()) {
		case 90:
			set(m, 0, 1, 1, 0, -b, -l);
			break;
		case 180:
			set(m, -1, 0, 0, 1, r, -b);
			break;
		case 270:
			set(m, 0, -1, -1, 0, t, r);
			break;
		default:
			set(m, 1, 0, 0, -1, -l, t);
		}
		return m;
	}

	private static void set(ASFixedMatrix m, double a, double b, double c, double d, double h, double v) {
		m.setA(a);
		m.setB(b);
		m.setC(c);
		m.setD(d);
		m.setTX(h);
		m.setTY(v);
	}

	private static AffineTransform toTransform(ASMatrixI m) {
		if (m instanceof ASFixedMatrix) {
			ASFixedMatrix f = (ASFixedMatrix) m;
			return new AffineTransform(f.a.floatValue(), f.b.floatValue(), f.c.floatValue(), f.d.floatValue(),
					f.h.floatValue(), f.v.floatValue());
		}
		ASRealMatrix r = (ASRealMatrix) m;
		return new AffineTransform(r.a, r.b, r.c, r.d, r.h, r.v);
	}

	/** Nothing to prepare: every draw call renders from the page's content. */
	public void beginDrawPage(int mode) throws PDFLException {
	}

	public void endDrawPage() throws PDFLException {
	}

	/**
	 * Draws the rows of destRect into buffer; with a null buffer returns the bytes they need.
	 * Returns the bytes written, -1 if cancelProc stopped the drawing.
	 */
	public int drawContentsToMemory(int flags, ASMatrixI matrix, ASFixedRect updateRect, int progressToken,
			ASAtom colorSpace, int bitsPerComponent, int pixelBytes, ASRectI destRect, ASRectI clipRect,
			byte[] buffer, int bufferSize, CancelProc cancelProc, Object cancelData) throws PDFLException {
		int left = destRect.getLeftInt(), right = destRect.getRightInt();
		int first = Math.min(destRect.getBottomInt(), destRect.getTopInt());
		int end = Math.max(destRect.getBottomInt(), destRect.getTopInt());
		if (clipRect != null) {
			left = Math.max(left, clipRect.getLeftInt());
			right = Math.min(right, clipRect.getRightInt());
			first = Math.max(first, Math.min(clipRect.getBottomInt(), clipRect.getTopInt()));
			end = Math.min(end, Math.max(clipRect.getBottomInt(), clipRect.getTopInt()));
		}
		int width = Math.max(0, right - left), rowBytes = width * pixelBytes + 3 & ~3;
		int rows = Math.max(0, end - first);
		if (buffer == null) {
			return rows * rowBytes;
		}
		if (rowBytes == 0) {
			return 0;
		}
		rows = Math.min(rows, Math.min(bufferSize, buffer.length) / rowBytes);
		if (rows == 0 || cancelProc != null && cancelProc.cancel(cancelData)) {
			return rows == 0 ? 0 : -1;
		}
		String space = colorSpace.toString();
		boolean gray = "DeviceGray".equals(space);
		if (bitsPerComponent != 8 || (gray ? pixelBytes != 1 : !"DeviceRGB".equals(space) || pixelBytes != 3 && pixelBytes != 4)) {
			throw new PDFLException("Cannot draw " + space + " at " + bitsPerComponent + " bits, " + pixelBytes + " bytes per pixel");
		}
		BufferedImage image = new BufferedImage(width, rows, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		try {
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, width, rows);
			g.translate(-left, -first);
			g.transform(toTransform(matrix));
			if (updateRect != null) {
				g.clip(new Rectangle2D.Float(updateRect.left.floatValue(), updateRect.bottom.floatValue(),
						updateRect.right.floatValue() - updateRect.left.floatValue(),
						updateRect.top.floatValue() - updateRect.bottom.floatValue()));
			}
			// PageDrawer draws the crop box at (0,0) with y down; take that back to user space
			PDRectangle crop = page.findCropBox();
			Dimension size = new Dimension((int) crop.getWidth(), (int) crop.getHeight());
			g.transform(new AffineTransform(1, 0, 0, -1, crop.getLowerLeftX(), crop.getLowerLeftY() + size.height));
			drawShown(g, size);
		} catch (IOException e) {
			throw new PDFLException("Cannot draw the page: " + e.getMessage(), e);
		} finally {
			g.dispose();
		}
		if (cancelProc != null && cancelProc.cancel(cancelData)) {
			return -1;
		}
		int[] rgb = image.getRGB(0, 0, width, rows, null, 0, width);
		int o = 0;
		for (int i = 0; i < rgb.length; i++) {
			if (i > 0 && i % width == 0) {
				o += rowBytes - width * pixelBytes;
			}
			int p = rgb[i], r = p >> 16 & 0xff, gr = p >> 8 & 0xff, b = p & 0xff;
			if (gray) {
				buffer[o++] = (byte) ((r * 299 + gr * 587 + b * 114) / 1000);
			} else {
				if (pixelBytes == 4) {
					buffer[o++] = 0;
				}
				buffer[o++] = (byte) r;
				buffer[o++] = (byte) gr;
				buffer[o++] = (byte) b;
			}
		}
		return rows * rowBytes;
	}

	/** PageDrawer draws every annotation; those flagged hidden (2) are left out of /Annots meanwhile. */
	private void drawShown(Graphics2D g, Dimension size) throws IOException {
		COSDictionary dict = page.getCOSDictionary();
		COSBase raw = dict.getItem(COSName.ANNOTS), annots = dict.getDictionaryObject(COSName.ANNOTS);
		if (annots instanceof COSArray) {
			COSArray shown = new COSArray();
			for (int i = 0; i < ((COSArray) annots).size(); i++) {
				COSBase a = ((COSArray) annots).getObject(i);
				if (!(a instanceof COSDictionary) || (((COSDictionary) a).getInt(COSName.F, 0) & 2) == 0) {
					shown.add(a);
				}
			}
			dict.setItem(COSName.ANNOTS, shown);
		}
		try {
			new PageDrawer().drawPage(g, page, size);
		} finally {
			dict.setItem(COSName.ANNOTS, raw);
		}
	}

	/**
	 * Draws the rows of destRect as drawContentsToMemory does and appends them to the named file
	 * (whose header the caller has written), a band at a time, until done or cancelProc says stop.
	 * The matrix already holds the scale; caller and progressSink are not called back.
	 */
	public void drawContentsToFile(JNIUtil caller, int flags, ASMatrixI matrix, double scale, int progressToken,
			ASAtom colorSpace, int bitsPerComponent, int pixelBytes, ASRectI destRect, Object progressSink,
			String fileName, CancelProc cancelProc, Object cancelData) throws PDFLException {
		int first = Math.min(destRect.getBottomInt(), destRect.getTopInt());
		int end = Math.max(destRect.getBottomInt(), destRect.getTopInt());
		int rowBytes = Math.max(4, (destRect.getRightInt() - destRect.getLeftInt()) * pixelBytes + 3 & ~3);
		int bandRows = Math.max(1, (1 << 20) / rowBytes);
		byte[] band = new byte[bandRows * rowBytes];
		ASRealRect rect = new ASRealRect();
		rect.setLeft(destRect.getLeftInt());
		rect.setRight(destRect.getRightInt());
		try {
			OutputStream out = new FileOutputStream(fileName, true);
			try {
				for (int row = first; row < end; row += bandRows) {
					rect.setBottom(row);
					rect.setTop(Math.min(end, row + bandRows));
					int n = drawContentsToMemory(flags, matrix, null, progressToken, colorSpace, bitsPerComponent,
							pixelBytes, rect, null, band, band.length, cancelProc, cancelData);
					if (n < 0) {
						break;
					}
					out.write(band, 0, n);
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new PDFLException("Cannot write " + fileName + ": " + e.getMessage(), e);
		}
	}

	/** The page holds nothing of its own to free; the document keeps the PDFBox page. */
	public void release() {
	}
}
