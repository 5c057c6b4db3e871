package ji.image;

import java.io.IOException;

/** The raster a page is drawn into band by band (ji.filter.RasterWriter, the request's writer). */
public interface ImageRenderer {

	void setSize(int width, int height);

	/** 1 channel = bitonal, 3 = 8-bit gray, 4 = 24-bit colour. */
	void initialize(int channels, boolean imageMask);

	/** Rows first..last-1 (one-based) from buffer, bytesPerPixel bytes a pixel. */
	void writeRows(byte[] buffer, int length, int first, int last, int bytesPerPixel, boolean topDown, int offset);

	void finish() throws IOException;
}
