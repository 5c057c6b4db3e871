package ji.filter;

import java.util.Hashtable;

import ji.document.DocumentModel;
import ji.image.PageBitmap;
import ji.io.DataSource;
import ji.v1event.EventSink;

/**
 * One page (or header) request a filter or decoder fills. The decoders name several fields
 * differently: eventSink/listener, source/dataSource/input, header/bitmap/page; the constructor
 * sets each group to the same object.
 */
public class ConversionRequest {

	/** The page's page information, as the email writer reports it (by default the requested page's). */
	public interface Bundle {
		Object getPageInfo();
	}

	/** Where a converted page is written; finish ends it. */
	public interface Output {
		void finish() throws Exception;
	}

	public DocumentModel document, documentInfo;
	public EventSink eventSink, listener;
	public DataSource source, dataSource, input;
	public PageBitmap header, bitmap, page;
	/** The page raster; the decoders name it writer, renderer or renderContext: set all three. */
	public RasterWriter writer, renderer, renderContext;
	public Output output;
	public Bundle bundle;
	public int pageNumber, requestType, command, priority, fileType, maxBits;
	public Object pageRange, parameter;
	public String pageSpec, fileName, filePath, documentName, displayName, contextName, loaderName, logId;
	public String mimeType, outputMimeType;
	public Object messageOptions;
	/** The name and MIME type the document was registered with, if known. */
	public Info info;
	public boolean largeFile, hiddenInstance, noDocument, printing, progressive;
	public boolean preview, batch, silent, background, download, fixedSize;
	private final Hashtable options = new Hashtable();

	public static class Info {
		public String name, type;
	}

	public ConversionRequest(DocumentModel document, DataSource source, PageBitmap page, EventSink sink) {
		this.document = documentInfo = document;
		this.source = dataSource = input = source;
		this.header = bitmap = this.page = page;
		this.eventSink = listener = sink;
		bundle = () -> page != null ? page.pageInfo : null;
		if (page != null) {
			pageNumber = page.pageNumber;
			fileName = filePath = page.fileName;
		}
	}

	/** Progressive requests show the page as its bands arrive. */
	public boolean isProgressive() {
		return progressive;
	}

	/** Output options (name to value) for the writer of a converted page. */
	public Hashtable getOptions() {
		return options;
	}
}
