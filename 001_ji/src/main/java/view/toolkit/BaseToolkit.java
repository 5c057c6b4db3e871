package view.toolkit;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

import ji.annotate.Annotation;
import ji.annotate.AnnotationItem;
import ji.document.DocumentFlags;
import ji.document.DocumentModel;
import ji.document.flags.FlagDefinition;
import ji.filter.RestrictedFilterSettings;
import ji.filter.output.jiImageSaveFailedException;
import ji.filter.pdf.PdfBurner;
import ji.image.ImageProcessor;
import ji.image.PageBitmap;
import ji.image.PageImage;
import ji.io.LicenseSession;
import ji.server.burner.BurnSpecParser;
import ji.server.burner.jiPdfRedactionWriter;
import ji.v1event.PageListener;
import ji.v1event.ProgressEvent;
import ji.v1event.ProgressEventListener;
import ji.v1event.ViewEvent;
import view.util.BurnParameters;

/**
 * The document engine of the burner and the viewer toolkit: a DocumentModel that renders its
 * pages at a zoom and rotation with their annotations burnt in and writes them out.
 */
public class BaseToolkit extends DocumentModel {

	private final LicenseSession license;
	private final String resourcePath;
	private final String cachePath;
	private final Vector entries = new Vector();
	private double zoom = 1;
	private int rotation;
	private boolean serverSide;
	private boolean queueEnabled = true;
	private boolean closing;
	private String applicationName;
	private Dimension viewSize, dimension;
	private String lastError, userName;
	private PageListener pageListener;
	private Object contentId;
	private boolean hasContent, scaleToFit, autoHeight = true, fullScreen;
	private final java.util.BitSet options = new java.util.BitSet();
	/** Burns the PDF files burnt to PDF; made at the first such burn. */
	private PdfBurner pdfBurner;

	public BaseToolkit(LicenseSession license, String resourcePath, String cachePath, Object owner, String id) {
		super(id);
		this.license = license;
		this.resourcePath = resourcePath;
		this.cachePath = cachePath;
	}

	public String getId() {
		return getLogName();
	}

	/** The licence must be valid and active. */
	public boolean checkLicense(ViewEvent ev) {
		return license != null && !license.isInvalid() && license.isActive();
	}

	public boolean processEvent(ViewEvent ev) {
		return checkLicense(ev);
	}

	public void setFlag(FlagDefinition flag, boolean on) {
		getConfig().setFlag(flag, on);
	}

	public void setFlagValue(FlagDefinition flag, int value) {
		getConfig().setValue(flag, String.valueOf(value));
	}

	public boolean isFlagSet(FlagDefinition flag) {
		return getConfig().isSet(flag);
	}

	public void applyProperties(Hashtable properties) {
		getConfig().addParameters(properties);
	}

	public void applySettings(DocumentFlags settings) {
		getConfig().merge(settings);
	}

	public void setDocumentParameters(BurnParameters params) {
		Hashtable t = new Hashtable();
		for (Enumeration e = params.getParameterNames(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			String value = params.getParameter(name);
			if (value != null) {
				t.put(name, value);
			}
		}
		getConfig().addParameters(t);
	}

	public void setServerSide(boolean on) {
		serverSide = on;
	}

	public void setQueueEnabled(boolean on) {
		queueEnabled = on;
	}

	public void setApplicationName(String name) {
		applicationName = name;
	}

	public void setViewSize(Dimension size) {
		viewSize = size;
	}

	public void setClosing(boolean on) {
		closing = on;
	}

	public void setZoom(double zoom) {
		this.zoom = zoom;
	}

	public void resetZoom() {
		zoom = 1;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	public int getRotationOf(int page, Object view) {
		return rotation;
	}

	public URL getBaseUrl() {
		try {
			return cachePath == null ? null : new File(cachePath).toURI().toURL();
		} catch (IOException e) {
			return null;
		}
	}

	/** Opens the document and fails with the open error when it does not open. */
	public void openDocument(String filename) throws Exception {
		entries.removeAllElements();
		entries.addElement(filename);
		open(filename);
		if (!isOpened()) {
			throw new Exception(getOpenError());
		}
	}

	/** Adds a file to the document's files and opens them again. */
	public void insertEntry(String filename, String filetype, int order) throws Exception {
		entries.addElement(filename);
		if (filetype != null)
			fileTypes.put(filename, filetype);
		String[] paths = new String[entries.size()];
		entries.copyInto(paths);
		openFiles(paths, getPage());
		if (!isOpened()) {
			throw new Exception(getOpenError());
		}
	}

	/** Adds files given as pairs of file name and file type. */
	public void insertEntries(Object[] filesAndTypes, int order) throws Exception {
		for (int i = 0; i + 1 < filesAndTypes.length; i += 2) {
			insertEntry((String) filesAndTypes[i], (String) filesAndTypes[i + 1], order);
		}
	}

	public int countPages() {
		return getNumPages();
	}

	public int getDocumentPageCount(boolean refresh) {
		return getNumPages();
	}

	public PageBitmap getPage(int page) {
		return getPageBitmap(page);
	}

	public void loadPage(int page) throws Exception {
		if (getPageBitmap(page) == null) {
			throw new Exception("No page " + page + " in " + getFileName());
		}
	}

	public Dimension getPageDimension(int page) {
		PageBitmap pb = getPageBitmap(page);
		return pb == null ? new Dimension(0, 0) : new Dimension(pb.getWidth(), pb.getHeight());
	}

	private Vector annotationsOn(Annotation annotations, int page, boolean ignoreInvalid) throws jiImageSaveFailedException {
		Vector v = annotations == null ? new Vector() : annotations.getForPage(page);
		for (int i = v.size() - 1; i >= 0; i--) {
			if (!((AnnotationItem) v.elementAt(i)).isValid()) {
				if (!ignoreInvalid) {
					throw new jiImageSaveFailedException("Invalid annotation " + v.elementAt(i), null);
				}
				v.removeElementAt(i);
			}
		}
		return v;
	}

	/**
	 * Burns the annotations (those of the spec when xml is given, else those set) into one page,
	 * or all pages (the selected ones with selectedPagesOnly) for -1, and writes them to a new file
	 * in dir. For a page number the page burnt is the current one, the page the document was
	 * opened at; pagenum is its number in the whole document (which may be made of one file a page). The file is PDF for a PDF, DOCX or PPTX source with its BURN_*_TO_PDF flag,
	 * else PNG (format 1), JPEG (3) or TIFF. A PDF burnt to PDF keeps its content: the PdfBurner burns the
	 * annotations into a copy of the PDF file. Returns the file's path, null when no page was burnt.
	 */
	public String burn(int pagenum, File dir, ProgressEventListener listener, String stageName, int progress, int limit, int outputFormat,
			Properties options, long highMemTrigger, String xml, boolean openedFile, boolean selectedPagesOnly, boolean ignoreInvalid)
			throws jiImageSaveFailedException {
		Annotation annotations = getAnnotations();
		try {
			if (xml != null) {
				annotations = (Annotation) new BurnSpecParser(this, getEventDispatcher()).parseAnnotations(pagenum, xml);
			}
		} catch (Exception e) {
			throw new jiImageSaveFailedException("Annotation parse error: " + e.getMessage(), e);
		}
		int only = pagenum > 0 ? getPage() : -1;
		Vector pages = new Vector();
		Vector out = new Vector();
		for (int p = 1; p <= getNumPages(); p++) {
			if ((only > 0 && p != only) || (only <= 0 && selectedPagesOnly && !isPageSelected(p))) {
				continue;
			}
			pages.addElement(new Integer(p));
		}
		PageBitmap first = pages.isEmpty() ? null : getPageBitmap(((Integer) pages.elementAt(0)).intValue());
		if (first != null && first.getFileType() == PageBitmap.TYPE_PDF && isFlagSet(DocumentFlags.BURN_PDF_TO_PDF)) {
			return burnPdf(first, annotations, dir, stageName, progress, limit);
		}
		ImageProcessor ip = new ImageProcessor(getEventDispatcher());
		for (int i = 0; i < pages.size(); i++) {
			int p = ((Integer) pages.elementAt(i)).intValue();
			if (listener != null) {
				listener.stageProgress(stageName, i + 1, pages.size(), progress, limit);
			}
			out.addElement(ip.render(getPageBitmap(p), annotationsOn(annotations, p, ignoreInvalid), zoom, rotation, isFlagSet(DocumentFlags.BURN_COLOR)));
		}
		if (out.isEmpty()) {
			return null;
		}
		int type = first.getFileType();
		String ext = (type == PageBitmap.TYPE_DOCX && isFlagSet(DocumentFlags.BURN_DOCX_TO_PDF))
				|| (type == PageBitmap.TYPE_PPTX && isFlagSet(DocumentFlags.BURN_PPTX_TO_PDF)) ? "pdf"
				: outputFormat == 1 ? "png" : outputFormat == 3 ? "jpg" : "tif";
		try {
			File f = File.createTempFile("burn", "." + ext, dir);
			return ip.write(out, f, ext, options).getAbsolutePath();
		} catch (IOException e) {
			throw new jiImageSaveFailedException("Cannot save burnt image: " + e.getMessage(), e);
		}
	}

	/** The PDF file of the page, with the annotations burnt in by the PdfBurner, as a new file in dir. */
	private String burnPdf(PageBitmap page, Annotation annotations, File dir, String stageName, int progress, int limit)
			throws jiImageSaveFailedException {
		try {
			if (pdfBurner == null) {
				pdfBurner = new jiPdfRedactionWriter();
			}
			pdfBurner.init(this, getId(), null);
			File f = File.createTempFile("burn", ".pdf", dir);
			if (pdfBurner.burn(page.fileName, f.getAbsolutePath(), annotations == null ? new Annotation(getId()) : annotations, page,
					ProgressEvent.fromSink(getEventDispatcher()), stageName, progress, limit)) {
				return f.getAbsolutePath();
			}
			f.delete();
			throw new jiImageSaveFailedException(pdfBurner.getErrorMessage(), null);
		} catch (jiImageSaveFailedException e) {
			throw e;
		} catch (Exception e) {
			throw new jiImageSaveFailedException("Cannot burn PDF: " + e.getMessage(), e);
		}
	}

	/** Writes all pages, as they are, into one TIFF file. */
	public boolean save(String path, Properties options) {
		try {
			ImageProcessor ip = new ImageProcessor(getEventDispatcher());
			Vector out = new Vector();
			for (int p = 1; p <= getNumPages(); p++) {
				out.addElement(ip.render(getPageBitmap(p), null, 1, 0, isFlagSet(DocumentFlags.BURN_COLOR)));
			}
			ip.write(out, new File(path), "tif", options);
			return !out.isEmpty();
		} catch (IOException e) {
			return false;
		}
	}

	/** CRC32 of the current page as rendered with its annotations. */
	public long getRenderedImageChecksum() throws jiImageSaveFailedException {
		BufferedImage img = new ImageProcessor(null).render(getPageBitmap(), annotationsOn(getAnnotations(), getPage(), true), zoom, rotation, true);
		CRC32 crc = new CRC32();
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				int rgb = img.getRGB(x, y);
				crc.update(new byte[] { (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb });
			}
		}
		return crc.getValue();
	}

	/** The zoom the page is shown at: fitted to the page size set when scaled to fit, else the zoom. */
	private double viewZoom(PageBitmap pb) {
		return scaleToFit && viewSize != null && pb.getWidth() > 0 && pb.getHeight() > 0
				? Math.min(viewSize.width / (double) pb.getWidth(), autoHeight ? Double.MAX_VALUE : viewSize.height / (double) pb.getHeight()) : zoom;
	}

	/** The current page with its annotations at the zoom given, or at the view's zoom for 0. */
	private BufferedImage renderCurrent(double z) {
		PageBitmap pb = getPageBitmap();
		return new ImageProcessor(null).render(pb, getAnnotations() == null ? null : getAnnotations().getForPage(getPage()), z > 0 ? z : viewZoom(pb),
				rotation, true);
	}

	/** Writes the rendered current page to the file in its extension's format, else as TIFF (the type the streamer names its rendered pages and thumbnails). */
	private boolean renderTo(String path, double z) {
		lastError = null;
		try {
			if (getPageBitmap() == null) {
				throw new IOException("No page " + getPage());
			}
			String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
			ext = ext.matches("png|jpg|jpeg|gif|bmp|tif|tiff") ? ext : "tif";
			Vector v = new Vector();
			v.addElement(renderCurrent(z));
			new ImageProcessor(getEventDispatcher()).write(v, new File(path), ext, null);
			return true;
		} catch (IOException | RuntimeException e) {
			lastError = "Cannot render page " + getPage() + ": " + e.getMessage();
			return false;
		}
	}

	public boolean renderFileTo(String path) {
		return renderTo(path, 0);
	}

	/** Renders the current page fitted (not enlarged) into the dimension set. */
	public boolean renderScaledFileTo(String path) {
		PageBitmap pb = getPageBitmap();
		double z = dimension == null || pb == null ? 0
				: Math.min(1, Math.min(dimension.width / (double) pb.getWidth(), dimension.height / (double) pb.getHeight()));
		return renderTo(path, z);
	}

	/** The page with its shown size (displayWidth/Height) set at the view's zoom. */
	public PageImage renderPage(int page) {
		PageBitmap pb = getPageBitmap(page);
		if (pb != null) {
			pb.displayWidth = (int) Math.round(pb.getWidth() * viewZoom(pb));
			pb.displayHeight = (int) Math.round(pb.getHeight() * viewZoom(pb));
		}
		return pb;
	}

	/** The shown page's bounds at the view's zoom and rotation. */
	public Rectangle getContentBounds() {
		PageBitmap pb = getPageBitmap();
		if (pb == null) {
			return new Rectangle();
		}
		int w = (int) Math.round(pb.getWidth() * viewZoom(pb)), h = (int) Math.round(pb.getHeight() * viewZoom(pb));
		return rotation % 180 == 0 ? new Rectangle(w, h) : new Rectangle(h, w);
	}

	public String getLastError() {
		return lastError;
	}

	public void setDimension(Dimension d) {
		dimension = d;
	}

	/** The resolution (dpi) pages of decoded files are rendered at. */
	public void setResolution(int dpi) {
		resolution = dpi;
	}

	public void setCurrentPage(int page) {
		setPage(page);
	}

	/** Goes to the page; fails for a page the document does not have. */
	public void gotoPage(int page) {
		if (page < 1 || page > getNumPages()) {
			throw new IllegalArgumentException("No page " + page);
		}
		setPage(page);
	}

	public boolean isOpen() {
		return isOpened();
	}

	public String getErrorMessage() {
		return getOpenError();
	}

	public boolean hasEntries() {
		return !entries.isEmpty();
	}

	/** The document's filter refuses it. */
	public boolean isRestricted() {
		return filterSettings instanceof RestrictedFilterSettings && !((RestrictedFilterSettings) filterSettings).isAllowed();
	}

	/** Whether a file of the document was read through a PDF decoder, which searches its text. */
	public boolean hasTextLayer() {
		return !textFiles.isEmpty();
	}

	public boolean isPooled() {
		return false;
	}

	public DocumentModel getDocumentModel() {
		return this;
	}

	public DocumentFlags getSettings() {
		return getConfig();
	}

	public boolean needsListener() {
		return pageListener == null;
	}

	public void setListener(PageListener listener) {
		pageListener = listener;
		register(listener);
	}

	public void setUserName(String name) {
		userName = name;
	}

	public void setScaleToFit(boolean on) {
		scaleToFit = on;
	}

	/** The id (the annotation URL) of the content shown over the page. */
	public Object getContentId() {
		return contentId;
	}

	public void setContentId(Object id) {
		contentId = id;
	}

	public void setHasContent(boolean on) {
		hasContent = on;
	}

	public void setAnnotation(Annotation annotations) {
		setAnnotations(annotations);
	}

	/** Reads the content (the annotations at the content id) again. */
	public void reloadContent() {
		if (hasContent && contentId != null) {
			setAnnotationFile(contentId.toString());
		}
	}

	/** With auto height on, the page's height follows its width when scaled to fit. */
	public void setAutoHeight(boolean on) {
		autoHeight = on;
	}

	public void setPageHeight(int height) {
		viewSize = new Dimension(viewSize == null ? 0 : viewSize.width, height);
	}

	public void setPageSize(int width, int height) {
		viewSize = new Dimension(width, height);
	}

	public void setOption(boolean on, int option) {
		options.set(option, on);
	}

	/** Nothing is kept between renderings: the next one shows the current state. */
	public void refreshView() {
		clearCaches();
	}

	public boolean isFullScreen() {
		return fullScreen;
	}

	public void setFullScreen(boolean on) {
		fullScreen = on;
	}

	public void close(boolean all) {
		if (all) {
			closeAllDocuments();
		} else {
			closeDocument();
		}
	}

	public void flush() {
		clearCaches();
	}

	/** Writes the given region of the current page as PNG. */
	public class PageWriter {
		public void write(OutputStream out, Rectangle rect) throws IOException {
			BufferedImage img = renderCurrent(0);
			Rectangle r = rect == null ? new Rectangle(img.getWidth(), img.getHeight()) : rect.intersection(new Rectangle(img.getWidth(), img.getHeight()));
			ImageIO.write(img.getSubimage(r.x, r.y, r.width, r.height), "png", out);
		}
	}

	public PageWriter getImageWriter() {
		return new PageWriter();
	}

	public void releaseImages(boolean all) {
		closeImages();
	}

	public void closeStreams() {
		releaseFiles();
	}

	public void closeAllDocuments() {
		closeDocument();
		entries.removeAllElements();
	}

	/** Nothing is cached beyond the open pages, which closeImages drops. */
	public void clearCaches() {
	}

	public void clearCache() {
		clearCaches();
	}

	public void destroy() {
		closeAllDocuments();
		DocumentFlags.unregister(getId());
	}

	public void dispose() {
		destroy();
	}
}
