package ji.image;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;

import ji.annotate.AnnotationItem;
import ji.v1event.EventSink;
import ji.v1event.ProgressEvent;

/**
 * Renders pages with their annotations burnt in, and writes rendered pages to TIFF (all pages
 * in one file; options tiffSaveFormat lzw or jpeg, tiffJPEGWriteQuality 0-100, tiffMonoSaveFormat
 * g4 for black and white pages), PNG or JPEG (one file a page: name, name_2, ...) or PDF (iText). Progress goes to
 * the sink as events of type 1 (stage text) and 4 (percent) with this processor as source.
 */
public class ImageProcessor {

	private final EventSink sink;

	public ImageProcessor(EventSink sink) {
		this.sink = sink;
	}

	private void report(int type, String text, int percent) {
		if (sink != null) {
			sink.handleEvent(new ProgressEvent(this, type, text, percent));
		}
	}

	/**
	 * The page scaled by zoom and turned by rotation (degrees, a multiple of 90) with the
	 * annotations drawn in. The result is in colour when asked for or when the page has colour,
	 * else black and white for a black and white page, else grey.
	 */
	public BufferedImage render(PageBitmap page, List annotations, double zoom, int rotation, boolean color) {
		BufferedImage src = page.image;
		boolean rgb = color || hasColour(src);
		int w = (int) Math.round(src.getWidth() * zoom), h = (int) Math.round(src.getHeight() * zoom);
		int turns = ((rotation / 90) % 4 + 4) % 4;
		int ow = turns % 2 == 0 ? w : h, oh = turns % 2 == 0 ? h : w;
		int type = rgb ? BufferedImage.TYPE_INT_RGB : src.getColorModel().getPixelSize() == 1 ? BufferedImage.TYPE_BYTE_BINARY : BufferedImage.TYPE_BYTE_GRAY;
		BufferedImage out = new BufferedImage(ow, oh, type);
		Graphics2D g = out.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, ow, oh);
		AffineTransform t = new AffineTransform();
		t.quadrantRotate(turns, ow / 2.0, oh / 2.0);
		t.translate((ow - w) / 2.0, (oh - h) / 2.0);
		g.setTransform(t);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(src, 0, 0, w, h, null);
		int n = annotations == null ? 0 : annotations.size();
		for (int i = 0; i < n; i++) {
			AnnotationItem a = (AnnotationItem) annotations.get(i);
			a.prepare(null, null, page, null, null);
			a.draw(g, zoom);
		}
		g.dispose();
		return out;
	}

	/** Whether the image has colour: a palette with other than grey entries, or colour components. */
	private static boolean hasColour(BufferedImage img) {
		if (img.getColorModel() instanceof IndexColorModel) {
			IndexColorModel icm = (IndexColorModel) img.getColorModel();
			for (int i = 0; i < icm.getMapSize(); i++) {
				if (icm.getRed(i) != icm.getGreen(i) || icm.getGreen(i) != icm.getBlue(i)) {
					return true;
				}
			}
			return false;
		}
		return img.getColorModel().getNumColorComponents() > 1;
	}

	/** Writes the pages in the given format ("tif", "png", "jpg", "pdf") and returns the first file. */
	public File write(List pages, File out, String format, Properties options) throws IOException {
		report(1, "Saving " + out.getName(), 0);
		String f = format.toLowerCase();
		if (f.startsWith("pdf")) {
			writePdf(pages, out, options);
		} else if (f.startsWith("tif")) {
			ImageWriter w = (ImageWriter) ImageIO.getImageWritersByFormatName("tiff").next();
			ImageOutputStream ios = ImageIO.createImageOutputStream(out);
			try {
				w.setOutput(ios);
				ImageWriteParam p = w.getDefaultWriteParam();
				p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				boolean jpeg = "jpeg".equalsIgnoreCase(option(options, "tiffSaveFormat", "lzw"));
				boolean g4 = "g4".equalsIgnoreCase(option(options, "tiffMonoSaveFormat", ""));
				w.prepareWriteSequence(null);
				for (int i = 0; i < pages.size(); i++) {
					BufferedImage img = (BufferedImage) pages.get(i);
					boolean mono = img.getColorModel().getPixelSize() == 1;
					p.setCompressionType(mono && g4 ? "CCITT T.6" : jpeg && !mono ? "JPEG" : "LZW");
					if (jpeg && !mono) {
						p.setCompressionQuality(Integer.parseInt(option(options, "tiffJPEGWriteQuality", "75")) / 100f);
					}
					w.writeToSequence(new IIOImage(img, null, null), p);
					report(4, null, (i + 1) * 100 / pages.size());
				}
				w.endWriteSequence();
			} finally {
				w.dispose();
				ios.close();
			}
		} else {
			String ext = f.startsWith("jp") ? "jpg" : f;
			for (int i = 0; i < pages.size(); i++) {
				File file = i == 0 ? out : new File(out.getParentFile(), out.getName().replaceFirst("(\\.[^.]*)?$", "_" + (i + 1) + "$1"));
				if (!ImageIO.write((BufferedImage) pages.get(i), ext, file)) {
					throw new IOException("No image writer for " + format);
				}
				report(4, null, (i + 1) * 100 / pages.size());
			}
		}
		return out;
	}

	private static String option(Properties options, String key, String def) {
		return options == null ? def : options.getProperty(key, def);
	}

	/** One PDF page a rendered page, sized at the page resolution (dpi option, default 200). */
	private void writePdf(List pages, File out, Properties options) throws IOException {
		float scale = 72f / Float.parseFloat(option(options, "dpi", "200"));
		Document doc = new Document();
		FileOutputStream fos = new FileOutputStream(out);
		try {
			PdfWriter.getInstance(doc, fos);
			for (int i = 0; i < pages.size(); i++) {
				BufferedImage img = (BufferedImage) pages.get(i);
				Rectangle size = new Rectangle(img.getWidth() * scale, img.getHeight() * scale);
				doc.setPageSize(size);
				doc.setMargins(0, 0, 0, 0);
				if (i == 0) {
					doc.open();
				} else {
					doc.newPage();
				}
				Image pdfImage = Image.getInstance(img, null);
				pdfImage.scaleAbsolute(size.getWidth(), size.getHeight());
				pdfImage.setAbsolutePosition(0, 0);
				doc.add(pdfImage);
				report(4, null, (i + 1) * 100 / pages.size());
			}
		} catch (com.lowagie.text.DocumentException e) {
			throw new IOException(e.getMessage());
		} finally {
			if (doc.isOpen()) {
				doc.close();
			}
			fos.close();
		}
	}
}
