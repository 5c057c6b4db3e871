package ji.document;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.BitSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ji.annotate.Annotation;
import ji.annotate.api.AnnotationSet;
import ji.document.flags.FlagDefinition;
import ji.filter.BaseFilter;
import ji.filter.ConversionRequest;
import ji.filter.FilterRegistry;
import ji.filter.FilterSettings;
import ji.filter.RasterWriter;
import ji.filter.pdf.PdfDecoderSpi;
import ji.filter.search.Search;
import ji.filter.search.SearchCallbacks;
import ji.filter.search.SearchRequest;
import ji.image.PageBitmap;
import ji.io.DataSource;
import ji.secure.EncryptionFilterInputStream;
import ji.streamer.client.SearchStatusWriter;
import ji.v1event.EventDispatcher;
import ji.v1event.EventSink;
import ji.v1event.PageEvent;
import ji.v1event.PageListener;
import ji.v1event.ProgressEvent;

/**
 * A document made of the pages of one or more files, with its flags, current page, page selection
 * and annotations. Raster files are read through ImageIO; other types through the decoder
 * ji.filter.FilterRegistry gives for the file name. Pages are numbered from 1 across all files in
 * the order they were opened. It is the (lightweight) component decoders take as parent.
 */
public class DocumentModel extends java.awt.Component implements SearchableDocument, EventSink {

	/** A page of a part file: its path, name and page number. */
	public static class PageSpec {
		public String path;
		public String name;
		public int pageNumber;
	}

	private static final java.util.Hashtable MODELS = new java.util.Hashtable();
	private final String logName;
	private final DocumentFlags flags;
	private final EventDispatcher dispatcher = new EventDispatcher();
	private final Vector pages = new Vector();
	private final Vector files = new Vector();
	private final Vector listeners = new Vector();
	private final Properties properties = new Properties();
	private final Vector openOnly = new Vector();
	private final BitSet selected = new BitSet();
	private int page = 1;
	private Annotation annotations;
	private String openError;
	private boolean splitRequest;
	/** The document is shown as HTML content (the tile viewer). */
	public boolean htmlMode;
	/** The settings of the filter that decoded the last file, null for raster files. */
	public FilterSettings filterSettings;
	/** Set while the document is printed or converted. */
	public boolean printMode, convertMode, firstPageOnly;
	/** The resolution (dpi) decoders render pages at; 0 until one is given: each decoder keeps its own (PDF 200). */
	protected int resolution;
	/** The types files were given with (such as the MIME type of a cache file with no extension). */
	protected final java.util.Hashtable fileTypes = new java.util.Hashtable();
	/** The files read through a PDF decoder, with the type their decoder was made for: they have text. */
	protected final java.util.Hashtable textFiles = new java.util.Hashtable();

	/** The flags are those registered under the log name, so code holding only the name sees them. */
	public DocumentModel(String logName) {
		this.logName = logName;
		if (logName != null) {
			MODELS.put(logName, new java.lang.ref.WeakReference(this));
		}
		DocumentFlags.register(logName);
		flags = DocumentFlags.get(logName);
	}

	/** The live model of a log name (the last made under it), null if none. */
	public static DocumentModel forLog(String logName) {
		java.lang.ref.Reference r = logName == null ? null : (java.lang.ref.Reference) MODELS.get(logName);
		return r == null ? null : (DocumentModel) r.get();
	}

	public String getLogName() {
		return logName;
	}

	public DocumentFlags getConfig() {
		return flags;
	}

	public boolean isSet(FlagDefinition flag) {
		return flags.isSet(flag);
	}

	public int getInt(FlagDefinition flag) {
		return flags.getInt(flag);
	}

	public EventDispatcher getEventDispatcher() {
		return dispatcher;
	}

	/** Events sent to the document go to its listeners. */
	public void handleEvent(ProgressEvent event) {
		dispatcher.handleEvent(event);
	}

	/** The document's properties (such as passwords given for it). */
	public Properties getProperties() {
		return properties;
	}

	public boolean hasProperty(String key) {
		return properties.containsKey(key);
	}

	public String getProperty(String key) {
		return properties.getProperty(key);
	}

	public String getString(String key) {
		return getProperty(key);
	}

	/** Sets a property; unless kept it is dropped when the document closes. */
	public void setString(String key, String value, boolean keep) {
		properties.setProperty(key, value);
		if (keep) {
			openOnly.removeElement(key);
		} else if (!openOnly.contains(key)) {
			openOnly.addElement(key);
		}
	}

	/** The page's label, or its number when it has none. */
	public String getPageLabel(int page, Object view) {
		PageBitmap pb = getPageBitmap(page);
		return pb != null && pb.pageLabel != null ? pb.pageLabel : String.valueOf(page);
	}

	/** Adds a listener told of the document's page events. */
	public void register(PageListener listener) {
		if (!listeners.contains(listener)) {
			listeners.addElement(listener);
		}
	}

	/**
	 * Opens the files (paths or URLs) as one document and goes to the given page; the listeners
	 * get a "document opened" event (type 11) with the page count. On failure the document is
	 * left closed and getOpenError tells why.
	 */
	public void openFiles(String[] paths, int page) {
		closeImages();
		releaseFiles();
		openError = null;
		filterSettings = null;
		splitRequest = paths.length > 1;
		try {
			for (int i = 0; i < paths.length; i++) {
				readFile(paths[i]);
			}
		} catch (Exception e) {
			openError = e.getMessage() != null ? e.getMessage() : e.toString();
			closeImages();
			releaseFiles();
		}
		this.page = 1;
		setPage(page);
		if (isOpened()) {
			PageEvent ev = new PageEvent(this, 11, pages.size(), -1);
			for (int i = 0; i < listeners.size(); i++) {
				((PageListener) listeners.elementAt(i)).pageChanged(ev);
			}
		}
	}

	public void openFile(String path, int page) {
		openFiles(new String[] { path }, page);
	}

	public void open(String path) {
		openFile(path, 1);
	}

	static byte[] readAll(String path) throws IOException {
		InputStream in = path.indexOf("://") > 0 ? new URL(path).openStream() : new FileInputStream(path);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			// a file of the streamer's document cache is in the v1enc form its cache writes: read decoded
			try {
				return new EncryptionFilterInputStream(new ByteArrayInputStream(out.toByteArray())).readAllBytes();
			} catch (IOException notEncoded) {
				return out.toByteArray();
			}
		} finally {
			in.close();
		}
	}

	private void readFile(String path) throws Exception {
		byte[] data = readAll(path);
		CRC32 crc = new CRC32();
		crc.update(data);
		ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
		Iterator it = ImageIO.getImageReaders(iis);
		if (!it.hasNext()) {
			iis.close();
			decodeFile(path, crc.getValue());
			return;
		}
		ImageReader reader = (ImageReader) it.next();
		try {
			reader.setInput(iis);
			int count = reader.getNumImages(true);
			for (int i = 0; i < count; i++) {
				PageBitmap pb = new PageBitmap();
				pb.image = reader.read(i);
				pb.fileName = path;
				pb.fileType = PageBitmap.toFileType(reader.getFormatName());
				pb.pageTitle = reader.getOriginatingProvider().getMIMETypes()[0];
				pb.checksum = crc.getValue();
				pb.actualPage = i + 1;
				pb.pageNumber = pages.size() + 1;
				pb.setWidth(pb.image.getWidth());
				pb.setHeight(pb.image.getHeight());
				pb.displayWidth = pb.getWidth();
				pb.displayHeight = pb.getHeight();
				readResolution(pb, reader.getImageMetadata(i));
				pages.addElement(pb);
				PageSpec spec = new PageSpec();
				spec.path = path;
				spec.name = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
				spec.pageNumber = i + 1;
				files.addElement(spec);
			}
		} finally {
			reader.dispose();
			iis.close();
		}
	}

	/**
	 * Reads the pages of a file no ImageIO reader knows through the registry's decoder for its
	 * name, else for the type it was given with: a BaseFilter (identify, readHeader, decodePage) or a PDF decoder (decodeImage, fillDib), each page
	 * drawn into a RasterWriter that keeps it in the page. The first header gives the page count. A file the
	 * filter does not recognise is refused.
	 */
	private void decodeFile(String path, long checksum) throws Exception {
		String type = FilterRegistry.getSettings(path) == null && fileTypes.get(path) != null ? (String) fileTypes.get(path) : path;
		Object dec = FilterRegistry.createDecoder(type);
		if (!(dec instanceof BaseFilter || dec instanceof PdfDecoderSpi)) {
			throw new IOException("Unsupported file format: " + path);
		}
		filterSettings = FilterRegistry.getSettings(type);
		DataSource src = new DataSource(path, false, false, 0, logName);
		PageBitmap header = null;
		try {
			if (dec instanceof BaseFilter) {
				((BaseFilter) dec).setContext(logName);
				if (resolution > 0) {
					((BaseFilter) dec).setResolution(resolution);
				}
				if (((BaseFilter) dec).identify(src, type, path, this, false, null, null, dispatcher, false) == 0) {
					throw new IOException("Unsupported file format: " + path);
				}
			} else {
				((PdfDecoderSpi) dec).setSource(logName, this);
			}
			for (int p = 1, count = 1; p <= count; p++) {
				PageBitmap pb = new PageBitmap();
				pb.fileName = path;
				pb.pageNumber = pb.actualPage = p;
				ConversionRequest req = new ConversionRequest(this, src, pb, dispatcher);
				header = dec instanceof BaseFilter ? ((BaseFilter) dec).readHeader(req) : ((PdfDecoderSpi) dec).decodeImage(req, logName, resolution > 0 ? resolution : 200);
				if (header == null) {
					throw new IOException("Cannot read page " + p + " of " + path);
				}
				req.header = req.bitmap = req.page = header;
				req.writer = req.renderer = req.renderContext = new RasterWriter(header, null, false);
				req.output = req.writer;
				if (dec instanceof BaseFilter) {
					((BaseFilter) dec).decodePage(req);
				} else {
					((PdfDecoderSpi) dec).fillDib(req, logName);
				}
				req.writer.flush();
				if (header.image == null) {
					throw new IOException("Page " + p + " of " + path + " was not decoded");
				}
				count = p == 1 ? Math.max(1, header.getPageCount()) : count;
				header.fileName = path;
				header.checksum = checksum;
				header.actualPage = p;
				header.pageNumber = pages.size() + 1;
				header.displayWidth = header.getWidth();
				header.displayHeight = header.getHeight();
				pages.addElement(header);
				PageSpec spec = new PageSpec();
				spec.path = path;
				spec.name = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
				spec.pageNumber = p;
				files.addElement(spec);
			}
			if (dec instanceof PdfDecoderSpi) {
				textFiles.put(path, type);
			}
		} finally {
			src.close();
			if (dec instanceof BaseFilter) {
				((BaseFilter) dec).close(header, this);
			} else {
				((PdfDecoderSpi) dec).closeDocument();
				((PdfDecoderSpi) dec).dispose();
			}
		}
	}

	/**
	 * Each file read through a PDF decoder is searched for the writer's query by a new decoder of its
	 * type, its pages reported under their numbers in the document. Raster pages carry no text: each
	 * is reported searched without a match. Then the end (state 2 when a file could not be searched).
	 */
	public void search(final SearchCallbacks writer, int limit, boolean allPages, int page, boolean notify) {
		Search query = writer instanceof SearchStatusWriter ? ((SearchStatusWriter) writer).getSearch() : null;
		boolean failed = false;
		for (int p = 1; p <= pages.size() && !writer.isCancelled(null); p++) {
			final PageSpec spec = (PageSpec) files.elementAt(p - 1);
			Object type = textFiles.get(spec.path);
			if (type == null || query == null) {
				writer.pageDone(null, p * 100.0 / pages.size(), p, false);
			} else if (spec.pageNumber == 1) {
				final int before = p - 1;
				PdfDecoderSpi dec = (PdfDecoderSpi) FilterRegistry.createDecoder((String) type);
				PageBitmap header = new PageBitmap();
				header.fileName = spec.path;
				try {
					dec.setSource(logName, this);
					dec.searchDocument(query.getRequest(), new SearchCallbacks() {
						public void addMatch(int pg, Vector bounds, String text, SearchRequest r, int count, double res) {
							writer.addMatch(before + pg, bounds, text, r, count, res);
						}

						public boolean isCancelled(SearchRequest r) {
							return writer.isCancelled(r);
						}

						public void notifyProgress(SearchRequest r) {
							writer.notifyProgress(r);
						}

						public void setProgress(double percent, SearchRequest r) {
						}

						public void pageDone(SearchRequest r, double percent, int pg, boolean hasMatch) {
							writer.pageDone(r, (before + pg) * 100.0 / pages.size(), before + pg, hasMatch);
						}

						public void searchDone(SearchRequest r, int threadNo, int state) {
						}
					}, header, logName, -1);
				} catch (Exception e) {
					failed = true;
				} finally {
					dec.closeDocument();
					dec.dispose();
				}
			}
		}
		writer.searchDone(query == null ? null : query.getRequest(), 0, failed ? 2 : writer.isCancelled(null) ? 1 : 0);
	}

	/** The URL of the document's first file, null when it has none. */
	public URL getBaseUrl() {
		try {
			String f = getFileName();
			return f == null ? null : f.indexOf("://") > 0 ? new URL(f) : new java.io.File(f).toURI().toURL();
		} catch (IOException e) {
			return null;
		}
	}

	/** The model that opened the document (itself). */
	public DocumentModel getOrigin() {
		return this;
	}

	/** Whether an interactive viewer shows it (not a server document). */
	public boolean isViewer() {
		return !isSet(DocumentFlags.SERVER_DOCUMENT);
	}

	/** Opened from several files, one part each. */
	public boolean isSplitRequest() {
		return splitRequest;
	}

	public boolean isPrintMode() {
		return printMode;
	}

	public boolean isConvertMode() {
		return convertMode;
	}

	public boolean isFirstPageOnly() {
		return firstPageOnly;
	}

	/** Filter errors are reported with their message. */
	public boolean showErrors() {
		return true;
	}

	public Object getCacheKey() {
		return logName + ":" + getFileName();
	}

	public String getSessionId() {
		return logName;
	}

	/** The options a message filter opens the document with: the document's properties. */
	public Properties getMessageOptions() {
		return properties;
	}

	/** Whether pages are selected. */
	public boolean hasActivePages() {
		return !selected.isEmpty();
	}

	/** A decoder's buffer size (bytes): the scratch size, else 1 MB (PAGE_BUFFER_SIZE counts pages, not bytes). */
	public int getBufferSize(int kind, Object logger, int scratchSize) {
		return scratchSize > 0 ? scratchSize : 1 << 20;
	}

	/** The resolution from the standard metadata (millimetres a pixel); 200 dpi when absent. */
	private static void readResolution(PageBitmap pb, IIOMetadata md) {
		try {
			Element root = (Element) md.getAsTree("javax_imageio_1.0");
			String[] names = { "HorizontalPixelSize", "VerticalPixelSize" };
			for (int i = 0; i < 2; i++) {
				NodeList nl = root.getElementsByTagName(names[i]);
				if (nl.getLength() > 0) {
					double dpi = Math.round(25.4 / Double.parseDouble(((Element) nl.item(0)).getAttribute("value")));
					if (i == 0) {
						pb.setDpiX(dpi);
					} else {
						pb.setDpiY(dpi);
					}
				}
			}
		} catch (RuntimeException e) {
			// no standard metadata: keep the default resolution
		}
	}

	public boolean isOpened() {
		return !pages.isEmpty();
	}

	public String getOpenError() {
		return openError;
	}

	/** The first file of the document, or null. */
	public String getFileName() {
		return files.isEmpty() ? null : ((PageSpec) files.elementAt(0)).path;
	}

	public PageSpec[] getPageSpecs() {
		PageSpec[] a = new PageSpec[files.size()];
		files.copyInto(a);
		return a;
	}

	public int getNumPages() {
		return pages.size();
	}

	/** Pages from 1; a page outside the document leaves the current page as it is. */
	public void setPage(int page) {
		if (page >= 1 && page <= pages.size()) {
			this.page = page;
		}
	}

	public int getPage() {
		return page;
	}

	public PageBitmap getPageBitmap() {
		return getPageBitmap(page);
	}

	public PageBitmap getPageBitmap(int page) {
		return page >= 1 && page <= pages.size() ? (PageBitmap) pages.elementAt(page - 1) : null;
	}

	public void clearPageSelection() {
		selected.clear();
	}

	public void setPageSelected(int page, boolean on) {
		if (page >= 1) {
			selected.set(page, on);
		}
	}

	public boolean isPageSelected(int page) {
		return page >= 1 && selected.get(page);
	}

	/** The annotations of the INI lines on the given page (all pages for -1). */
	public AnnotationSet createAnnotations(String[] lines, int page, EventSink source) {
		Annotation a = new Annotation(logName);
		a.load(lines, page);
		return a;
	}

	public void setAnnotations(Annotation annotations) {
		this.annotations = annotations;
	}

	public Annotation getAnnotations() {
		return annotations;
	}

	/**
	 * Reads the annotations of all pages from an INI file (path or URL, in the ANNOTATION_ENCODING
	 * flag's charset); text that begins with "V!RF" is the INI data itself.
	 */
	public void setAnnotationFile(Object file) {
		String s = (String) file;
		try {
			String text = s.startsWith("V!RF") ? s.substring(4) : new String(readAll(s), flags.getValue(DocumentFlags.ANNOTATION_ENCODING));
			setAnnotations((Annotation) createAnnotations(text.split("\r?\n|\r"), -1, null));
		} catch (IOException e) {
			openError = "Cannot read annotations " + s + ": " + e.getMessage();
			setAnnotations(null);
		}
	}

	/** Drops the pages' rasters; the document is closed. */
	public void closeImages() {
		pages.removeAllElements();
	}

	public void releaseFiles() {
		files.removeAllElements();
		textFiles.clear();
	}

	public void closeDocument() {
		closeImages();
		releaseFiles();
		clearPageSelection();
		annotations = null;
		for (int i = 0; i < openOnly.size(); i++) {
			properties.remove(openOnly.elementAt(i));
		}
		openOnly.removeAllElements();
	}
}
