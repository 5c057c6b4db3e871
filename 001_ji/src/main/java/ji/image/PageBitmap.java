package ji.image;

import java.awt.image.BufferedImage;

/** One page of a document: its raster, size, resolution and the file it came from. */
public class PageBitmap implements PageImage {

	public static final int TYPE_TIFF = 1, TYPE_PNG = 2, TYPE_JPEG = 3, TYPE_GIF = 4, TYPE_PDF = 5, TYPE_BMP = 6,
			TYPE_DOCX = 8, TYPE_PPTX = 9;

	public BufferedImage image;
	public String fileName;
	public int fileType;
	/** The page in the document (from 1) and the page within its file (from 1). */
	public int pageNumber;
	public int actualPage;
	/** CRC32 of the page's file, 0 when unknown. */
	public long checksum;
	public int displayWidth;
	public int displayHeight;
	public String pageTitle;
	public String pageLabel;
	public String pageSize;
	public String pageText;
	public int pageOffset;
	/** The page header as the decoders fill it in. */
	public int pageWidth, pageHeight, baseWidth, baseHeight, bitDepth, bitsPerPixel, bitsPerSample, samplesPerPixel, colorFormat, requestedPage, originalWidth, originalHeight;
	public double baseXResolution, baseYResolution, pointsPerInchX, pointsPerInchY, annotationXResolution, annotationYResolution;
	public String formatName, baseFormatName, mimeType, baseMimeType, outputMimeType, contentType, extension, description, title, displayName, documentName;
	public long documentSize, fileSize;
	public boolean pageSelected, singlePage, pageRangeSet, pageCountFinal = true, hasAnnotations, headerReady, showOverlays, pageStyle, progressive;
	public Object cacheKey, properties, documentInfo, documentType, layout, sourceInfo, pageInfo, fileId, sourceId;
	private int width;
	private int height;
	private int scaledWidth;
	private int scaledHeight;
	private double dpiX = 200;
	private double dpiY = 200;
	private int pageCount;
	private int rotation;
	private int decoderType;
	private int imageType;
	private int state;

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getScaledWidth() {
		return scaledWidth;
	}

	public void setScaledWidth(int w) {
		scaledWidth = w;
	}

	public int getScaledHeight() {
		return scaledHeight;
	}

	public void setScaledHeight(int h) {
		scaledHeight = h;
	}

	public void setPageCount(int count) {
		pageCount = count;
	}

	/** The page count of the document as its decoder read it, 0 when not known. */
	public int getPageCount() {
		return pageCount;
	}

	public int getRotation() {
		return rotation;
	}

	public void setDecoderType(int type) {
		decoderType = type;
	}

	public void setImageType(int type) {
		imageType = type;
	}

	/** The decoding state of the page (setStatus is the same). */
	public void setState(int state) {
		this.state = state;
	}

	public void setStatus(int state) {
		setState(state);
	}

	/** The horizontal resolution; the set(X|Y)Resolution, setResolution(X|Y) and set(X|Y)Dpi setters all set it. */
	public double getResolution() {
		return dpiX;
	}

	public void setXResolution(double dpi) {
		dpiX = dpi;
	}

	public void setYResolution(double dpi) {
		dpiY = dpi;
	}

	public void setResolutionX(double dpi) {
		dpiX = dpi;
	}

	public void setResolutionY(double dpi) {
		dpiY = dpi;
	}

	public void setXDpi(int dpi) {
		dpiX = dpi;
	}

	public void setYDpi(int dpi) {
		dpiY = dpi;
	}

	public double getDpiX() {
		return dpiX;
	}

	public void setDpiX(double dpi) {
		dpiX = dpi;
	}

	public double getDpiY() {
		return dpiY;
	}

	public void setDpiY(double dpi) {
		dpiY = dpi;
	}

	public double getScaleX() {
		return width > 0 && displayWidth > 0 ? (double) displayWidth / width : 1;
	}

	public double getScaleY() {
		return height > 0 && displayHeight > 0 ? (double) displayHeight / height : 1;
	}

	public int getFileType() {
		return fileType;
	}

	/** The file type of an ImageIO format name or file extension, 0 if unknown. */
	public static int toFileType(String name) {
		String n = name == null ? "" : name.toLowerCase();
		String[] names = { "", "tif", "png", "jp", "gif", "pdf", "bmp", "", "docx", "pptx" };
		for (int i = 1; i < names.length; i++) {
			if (names[i].length() > 0 && n.startsWith(names[i])) {
				return i;
			}
		}
		return 0;
	}
}
