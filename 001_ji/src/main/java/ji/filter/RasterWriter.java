package ji.filter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import ji.filter.output.ImageWriterRegistry;
import ji.image.PageBitmap;

/**
 * The raster of the page a decoder fills ({@link ConversionRequest#writer}): the decoder sets the
 * channels, then writes bands of rows, sequential gray data or pixel lines; flush writes the image
 * to the writer's file (if it has one) in the file's format and keeps it in the page bitmap (a
 * 24-bit image written to a file only with the full-colour cache on).
 * Rows passed to writeRows are one-based. 1-bit and 8-bit pixels are gray levels, mapped through
 * the palette when one is set; 8-bit data rows are width rounded up to 4 bytes. 24-bit rows come
 * as 3 bytes (R,G,B) or 4 bytes (pad,R,G,B) per pixel.
 */
public class RasterWriter implements ji.image.RenderContext, ConversionRequest.Output {

	private final PageBitmap page;
	private final String fileName;
	private final boolean compressed;
	private int width, height, bitsPerPixel = 24, pageCount = 1;
	private double resolutionX = 72, resolutionY = 72;
	private boolean pageRangeSet, mask, fullColorCache, flushed, dirty, grayUsed;
	private int[] palette;
	private byte[] gray;
	private BufferedImage image;
	private int dataOffset, nextLine;

	/** A writer for page (its width and height) saved to fileName (null: kept in the page only). */
	public RasterWriter(PageBitmap page, String fileName, boolean compressed) {
		this.page = page;
		this.fileName = fileName;
		this.compressed = compressed;
		width = page.getWidth();
		height = page.getHeight();
	}

	/** The page an existing image describes: what a decoder reads when it has no document. */
	public void describe(int bitsPerPixel, double resolutionX, double resolutionY, int pageCount, boolean pageRangeSet) {
		this.bitsPerPixel = bitsPerPixel;
		this.resolutionX = resolutionX;
		this.resolutionY = resolutionY;
		this.pageCount = pageCount;
		this.pageRangeSet = pageRangeSet;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getBitsPerPixel() {
		return bitsPerPixel;
	}

	public double getResolutionX() {
		return resolutionX;
	}

	public double getResolutionY() {
		return resolutionY;
	}

	public boolean isPageRangeSet() {
		return pageRangeSet;
	}

	public int getPageCount() {
		return pageCount;
	}

	public String getFileName() {
		return fileName;
	}

	public boolean isCompressed() {
		return compressed;
	}

	/** True when an image mask was asked for: lines then pass applyMask first. */
	public boolean hasSeparations() {
		return mask;
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/** 1 channel = bitonal, 3 = 8-bit gray (with an image mask if asked), 4 = 24-bit colour. */
	public void setChannels(int channels, boolean imageMask) {
		mask = imageMask;
		bitsPerPixel = channels == 1 ? 1 : channels == 3 ? 8 : 24;
		image = new BufferedImage(Math.max(width, 1), Math.max(height, 1), bitsPerPixel == 1 ? BufferedImage.TYPE_BYTE_BINARY
				: bitsPerPixel == 8 ? BufferedImage.TYPE_BYTE_GRAY : mask ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		gray = bitsPerPixel == 8 ? new byte[(width + 3 & ~3) * height] : null;
		dataOffset = 0;
		nextLine = 0;
		flushed = false;
		grayUsed = false;
	}

	public void initialize(int channels, boolean imageMask) {
		setChannels(channels, imageMask);
	}

	public void setMode(int channels, boolean imageMask) {
		setChannels(channels, imageMask);
	}

	public void setPalette(int[] palette, PageBitmap header) {
		this.palette = palette;
	}

	public void setFullColorCache(boolean on) {
		fullColorCache = on;
	}

	/** The 8-bit raster itself (rows of width rounded up to 4), for bands drawn straight into it. */
	public byte[] getBuffer() {
		ensure();
		dirty = true;
		grayUsed = true;
		return gray;
	}

	/** Rows first..last-1 (one-based) from buffer, bytesPerPixel bytes a pixel. */
	public void writeRows(byte[] buffer, int length, int first, int last, int bytesPerPixel, boolean topDown, int offset) {
		ensure();
		int row = width * bytesPerPixel;
		for (int y = first - 1; y < last - 1 && y < height; y++) {
			int p = offset + (topDown ? y - first + 1 : last - 2 - y) * row;
			for (int x = 0; x < width && p + bytesPerPixel <= Math.min(length, buffer.length); x++, p += bytesPerPixel) {
				int b = p + bytesPerPixel - 3;
				image.setRGB(x, y, 0xff000000 | (buffer[b] & 0xff) << 16 | (buffer[b + 1] & 0xff) << 8 | buffer[b + 2] & 0xff);
			}
		}
		dirty = true;
	}

	/** Appends length bytes of 8-bit data after the data written so far. */
	public void writeData(byte[] data, int length, int firstRow, int lastRow, boolean last) {
		ensure();
		int n = Math.min(length, gray.length - dataOffset);
		if (n > 0) {
			System.arraycopy(data, 0, gray, dataOffset, n);
			dataOffset += n;
			grayUsed = true;
			dirty = true;
		}
	}

	/** Starts output written straight to the writer's file by someone else: length header bytes. */
	public void writeHeader(byte[] data, int length, int firstRow, int lastRow, boolean last) throws IOException {
		if (fileName != null && length > 0) {
			java.nio.file.Files.write(new File(fileName).toPath(), java.util.Arrays.copyOf(data, length));
		}
	}

	/** The pixels of line y with the image mask applied: undrawn (white) pixels become -1 and are
	 * left unwritten. */
	public short[] applyMask(short[] pixels, int length, int y) {
		short[] out = new short[length];
		for (int x = 0; x < length; x++) {
			out[x] = (short) (gray(pixels[x]) == 0xffffff ? -1 : pixels[x]);
		}
		return out;
	}

	public void writeLine(int[] pixels, int length, int y, boolean reverse, boolean last) {
		ensure();
		for (int x = 0; x < Math.min(length, width) && y < height; x++) {
			int v = pixels[reverse ? length - 1 - x : x];
			if (v >= 0) {
				image.setRGB(x, y, 0xff000000 | gray(v));
			}
		}
		dirty = true;
	}

	/** The next line of pixels. */
	public void writeShorts(short[] pixels, int length) {
		int[] line = new int[length];
		for (int x = 0; x < length; x++) {
			line[x] = pixels[x];
		}
		writeLine(line, length, nextLine++, false, true);
	}

	private int gray(int v) {
		if (palette != null && v >= 0 && v < palette.length) {
			return palette[v] & 0xffffff;
		}
		int g = Math.max(0, Math.min(255, v));
		return g << 16 | g << 8 | g;
	}

	private void ensure() {
		if (image == null) {
			setChannels(bitsPerPixel == 1 ? 1 : bitsPerPixel == 8 ? 3 : 4, false);
		}
	}

	public boolean isFlushed() {
		return flushed && !dirty;
	}

	/** Keeps the image in the page and writes it to the file; output written by others is left. */
	public void flush() throws IOException {
		if (image != null && dirty) {
			if (gray != null && grayUsed) {
				int stride = width + 3 & ~3;
				for (int y = 0; y < height; y++) {
					for (int x = 0; x < width; x++) {
						image.setRGB(x, y, 0xff000000 | gray(gray[y * stride + x] & 0xff));
					}
				}
			}
			page.image = image;
			if (fileName != null) {
				int type = ImageWriterRegistry.getFormatType(fileName);
				try (java.io.OutputStream out = new java.io.FileOutputStream(fileName)) {
					ImageWriterRegistry.write(image, type == 0 ? ImageWriterRegistry.PNG : type, null, out);
				} catch (ji.filter.output.jiImageSaveFailedException e) {
					throw new IOException(e.getMessage(), e);
				}
				if (!fullColorCache && bitsPerPixel == 24) {
					page.image = null;
				}
			}
		}
		dirty = false;
		flushed = true;
	}

	public void finish() throws IOException {
		flush();
	}
}
