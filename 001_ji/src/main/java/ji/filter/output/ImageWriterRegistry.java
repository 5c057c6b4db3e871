/*
 * Maps a file type to one of three format types and writes a RenderedImage through the first
 * ImageIO writer found for that format. getFormatType turns a name into an index into NAMES, and
 * write uses that index to pick the compression (TIFF only), to decide whether the image must be
 * flattened for JPEG data, and to look up the writer. Any IOException or RuntimeException from
 * writing comes back as jiImageSaveFailedException. The class keeps no state.
 */
package ji.filter.output;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * The image formats pages are burnt to, written through ImageIO. Format type 0 = no writer.
 * TIFF options (as the redaction servlet sets them): tiffSaveFormat lzw (default) or jpeg,
 * tiffJPEGWriteQuality 0-100, tiffMonoSaveFormat g4 for bitonal pages.
 */
public final class ImageWriterRegistry {

	public static final int PNG = 1;
	public static final int TIFF = 2;
	public static final int JPEG = 3;

	/**
	 * The row index is the format type, so row 0 stays empty. The last name of a row is the one
	 * asked of ImageIO; the first is used in messages.
	 */
	private static final String[][] NAMES = { {}, { "png" }, { "tif", "tiff" }, { "jpg", "jpeg" } };

	private ImageWriterRegistry() {
	}

	/** Format type for a file type or extension ("tiff", ".jpg", "image/png"), 0 if none. */
	public static int getFormatType(String fileType) {
		if (fileType == null) {
			return 0;
		}
		String name = fileType.trim().toLowerCase(Locale.ENGLISH);
		// Keeps what follows the last '.' or '/', so "image/png" gives "png" and "scan.TIFF" gives
		// "tiff". With neither present, the max is -1 and the whole name is kept.
		name = name.substring(Math.max(name.lastIndexOf('.'), name.lastIndexOf('/')) + 1);
		for (int type = 1; type < NAMES.length; type++) {
			for (String n : NAMES[type]) {
				if (n.equals(name)) {
					return type;
				}
			}
		}
		return 0;
	}

	public static void write(RenderedImage image, int type, Properties options, OutputStream out) throws jiImageSaveFailedException {
		if (type < 1 || type >= NAMES.length) {
			throw new jiImageSaveFailedException("No image writer for format type " + type, null);
		}
		Properties opts = options == null ? new Properties() : options;
		String compression = null;
		float quality = -1;
		if (type == TIFF) {
			// G4 is used only for 1-bit pixels. Any other TIFF gets JPEG or LZW compression.
			if (image.getColorModel().getPixelSize() == 1 && "g4".equalsIgnoreCase(opts.getProperty("tiffMonoSaveFormat"))) {
				compression = "CCITT T.6";
			} else if ("jpeg".equalsIgnoreCase(opts.getProperty("tiffSaveFormat"))) {
				compression = "JPEG";
				// Scales the 0-100 setting to ImageIO's 0..1 range: the default "80" gives 0.8.
				quality = Integer.parseInt(opts.getProperty("tiffJPEGWriteQuality", "80").trim()) / 100f;
			} else {
				compression = "LZW";
			}
		}
		// This covers plain JPEG files and JPEG-compressed TIFFs alike.
		if ((type == JPEG || "JPEG".equals(compression)) && (image.getColorModel().hasAlpha() || image.getColorModel().getPixelSize() < 8)) {
			image = flatten(image);
		}
		// For example, TIFF asks ImageIO for "tiff" and JPEG asks for "jpeg".
		Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName(NAMES[type][NAMES[type].length - 1]);
		if (!writers.hasNext()) {
			throw new jiImageSaveFailedException("No ImageIO writer for " + NAMES[type][0], null);
		}
		ImageWriter writer = writers.next();
		try {
			ImageOutputStream ios = ImageIO.createImageOutputStream(out);
			try {
				writer.setOutput(ios);
				ImageWriteParam param = writer.getDefaultWriteParam();
				if (compression != null) {
					param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
					param.setCompressionType(compression);
					if (quality >= 0) {
						param.setCompressionQuality(quality);
					}
				}
				writer.write(null, new IIOImage(image, null, null), param);
			} finally {
				ios.close();
			}
		} catch (IOException | RuntimeException e) {
			throw new jiImageSaveFailedException("Saving the " + NAMES[type][0] + " image failed: " + e.getMessage(), e);
		} finally {
			// Runs on success and on failure, after the stream is closed.
			writer.dispose();
		}
	}

	/** JPEG holds neither alpha nor bitonal pixels: draw the page on white RGB. */
	private static RenderedImage flatten(RenderedImage image) {
		BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = rgb.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, rgb.getWidth(), rgb.getHeight());
		g.drawRenderedImage(image, new AffineTransform());
		g.dispose();
		return rgb;
	}
}
