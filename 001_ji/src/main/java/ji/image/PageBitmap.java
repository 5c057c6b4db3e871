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
	private int width;
	private int height;
	private double dpiX = 200;
	private double dpiY = 200;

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
