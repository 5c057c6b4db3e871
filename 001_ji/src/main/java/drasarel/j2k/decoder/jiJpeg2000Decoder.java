/*
 * Decodes JPEG 2000 data through an ImageIO reader. init checks that decoding is switched on and
 * that a reader is registered. decodeImage reads the whole first image into a page bitmap, and
 * decodeTile reads only a tile's rectangle into the tile. Both go through read, which opens and
 * releases a stream and a reader on each call.
 */
package drasarel.j2k.decoder;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import ji.filter.ConversionRequest;
import ji.filter.jpeg2k.Jpeg2kDecoder;
import ji.filter.jpeg2k.tile.Tile;
import ji.image.PageBitmap;
import ji.io.DataSource;
import ji.io.StreamSource2;

/** JPEG 2000 (JP2 and codestream) images through the JPEG 2000 ImageIO reader. */
public class jiJpeg2000Decoder implements Jpeg2kDecoder {

	/** Refused while the version class keeps the decoder disabled. */
	public void init() throws Exception {
		if (!jiJpeg2000v2.ENABLED) {
			throw new Exception("JPEG 2000 decoder " + jiJpeg2000v2.v1 + "." + jiJpeg2000v2.v2 + "." + jiJpeg2000v2.v3 + " is not enabled");
		}
		// Checks only that some "jpeg2000" reader is registered; read later uses whichever reader
		// ImageIO matches to the stream's content.
		if (!ImageIO.getImageReadersByFormatName("jpeg2000").hasNext()) {
			throw new Exception("No JPEG 2000 reader");
		}
	}

	/** The whole image as a one-page bitmap (image set, sizes in pixels). */
	public PageBitmap decodeImage(DataSource source, ConversionRequest request, int page, Object param) throws Exception {
		BufferedImage image = read(source, null);
		PageBitmap bmp = new PageBitmap();
		bmp.image = image;
		bmp.setWidth(image.getWidth());
		bmp.setHeight(image.getHeight());
		bmp.baseWidth = image.getWidth();
		bmp.baseHeight = image.getHeight();
		// Pixel size counts every band: an 8-bit RGB image gives 24 bits and 3 samples, and with
		// alpha it gives 32 and 4.
		bmp.bitsPerPixel = image.getColorModel().getPixelSize();
		bmp.samplesPerPixel = image.getColorModel().getNumComponents();
		bmp.setPageCount(1);
		bmp.pageNumber = 1;
		bmp.mimeType = "image/jp2";
		bmp.formatName = "JPEG 2000";
		if (request != null) {
			bmp.fileName = request.fileName;
		}
		return bmp;
	}

	/** Decodes the tile's region from the request's source. */
	public void decodeTile(Tile tile, ConversionRequest request) throws Exception {
		tile.image = read(request.source, new Rectangle(tile.x, tile.y, tile.width, tile.height));
	}

	/**
	 * A null region decodes all of image 0; otherwise only that rectangle, in image pixels, is
	 * decoded.
	 */
	private static BufferedImage read(DataSource source, Rectangle region) throws Exception {
		ImageInputStream in = ImageIO.createImageInputStream(new StreamSource2(source));
		try {
			Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
			if (!readers.hasNext()) {
				throw new Exception("Not a JPEG 2000 image");
			}
			ImageReader reader = readers.next();
			try {
				reader.setInput(in);
				ImageReadParam p = reader.getDefaultReadParam();
				if (region != null) {
					p.setSourceRegion(region);
				}
				return reader.read(0, p);
			} finally {
				reader.dispose();
			}
		} finally {
			in.close();
		}
	}
}
