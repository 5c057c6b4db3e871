package ji.filter;

import ji.document.DocumentModel;
import ji.filter.search.SearchContext;
import ji.filter.search.SearchRequest;
import ji.image.PageBitmap;
import ji.io.DataSource;
import ji.v1event.EventSink;

/**
 * A document filter: it identifies its format, reads a page's header into a page bitmap, decodes
 * the page and closes it. Callers use readHeader/decodePage/close/identify/getResolution; filters
 * written against the other names (generateImage, writeOutput, closeOutput, detectFormat,
 * getTargetResolution) are reached through them.
 */
public abstract class BaseFilter {

	/** The log and settings context of the document the filter works for. */
	protected String context, logName;
	private int resolution = 200;
	private boolean smoothing;

	public abstract String getFilterName();

	public void setContext(String context) {
		this.context = logName = context;
	}

	/** The page's header (size, resolution, depth), null if the filter cannot read the document. */
	public PageBitmap readHeader(ConversionRequest request) throws Exception {
		return generateImage(request);
	}

	protected PageBitmap generateImage(ConversionRequest request) throws Exception {
		return null;
	}

	/** Draws the page of the request into its writer. */
	public void decodePage(ConversionRequest request) throws Exception {
		writeOutput(request);
	}

	public void writeOutput(ConversionRequest request) throws Exception {
	}

	public void close(PageBitmap page, DocumentModel document) {
		closeOutput(page, document);
	}

	public void closeOutput(PageBitmap page, DocumentModel document) {
	}

	/** How surely the data is of the filter's format: 0 not at all, 4 sure. */
	public int identify(DataSource data, String fileName, String filePath, DocumentModel document, boolean strict,
			String contextName, String extension, EventSink sink, boolean quick) {
		return detectFormat(data, fileName, filePath, document, strict, contextName, extension, sink, quick);
	}

	public int detectFormat(DataSource data, String mimeType, String extension, DocumentModel document, boolean autoPassword,
			String password, String outputPath, EventSink sink, boolean save) {
		return 0;
	}

	public int getResolution() {
		return getTargetResolution();
	}

	public void setResolution(int dpi) {
		setTargetResolution(dpi);
	}

	public int getTargetResolution() {
		return resolution;
	}

	public void setTargetResolution(int dpi) {
		resolution = dpi;
	}

	public boolean isSmoothing() {
		return smoothing;
	}

	public void setSmoothing(boolean on) {
		smoothing = on;
	}

	/** Offsets of the pages in the source, null when the filter reads pages itself. */
	public int[] getPageOffsets(DataSource source, PageBitmap page, String mimeType) throws Exception {
		return null;
	}

	public boolean supportsSearch() {
		return false;
	}

	public void searchPage(SearchRequest request, DocumentModel document, SearchContext context, PageBitmap page, String mimeType,
			int pageNumber) throws Exception {
	}

	public boolean isAvailable() {
		return true;
	}

	public boolean supportsName(String name) {
		return name != null && (name.equalsIgnoreCase(getFilterName()) || name.equalsIgnoreCase(getShortName()));
	}

	public String getShortName() {
		return getFilterName();
	}

	public boolean supportsPreview() {
		return false;
	}

	public boolean supportsFormat(String format) {
		return false;
	}

	public boolean supportsMimeType(String mimeType) {
		return false;
	}

	public String getMimeType(String format) {
		return null;
	}

	public boolean isMultiPage() {
		return false;
	}

	public void activate(PageBitmap page) {
	}

	public void deactivate(PageBitmap page, String context) {
	}

	public boolean isLoaded(PageBitmap page, String context) {
		return true;
	}

	/** True when the document may not be shown (restricted). */
	protected boolean isBlocked(DocumentModel document) {
		return false;
	}

	/** A page's work stops when its thread is interrupted. */
	protected boolean isCancelled(PageBitmap page, String context) {
		return Thread.currentThread().isInterrupted();
	}

	/** The header of a page that shows the filter's error: a letter page at the filter's resolution. */
	protected PageBitmap buildErrorImage(ConversionRequest request) {
		PageBitmap page = new PageBitmap();
		page.pageNumber = request.pageNumber;
		page.fileName = request.fileName;
		page.setWidth(getResolution() * 17 / 2);
		page.setHeight(getResolution() * 11);
		return page;
	}

	/** Draws the error message, black on white, into the request's page. */
	protected void renderErrorPage(ConversionRequest request) throws java.io.IOException {
		RasterWriter writer = request.writer;
		int w = writer.getWidth(), h = writer.getHeight();
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_3BYTE_BGR);
		java.awt.Graphics2D g = image.createGraphics();
		g.setColor(java.awt.Color.white);
		g.fillRect(0, 0, w, h);
		g.setColor(java.awt.Color.black);
		g.setFont(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, Math.max(12, h / 60)));
		g.drawString(String.valueOf(getErrorMessage()), w / 20, h / 10);
		g.dispose();
		byte[] bgr = ((java.awt.image.DataBufferByte) image.getRaster().getDataBuffer()).getData();
		for (int i = 0; i < bgr.length; i += 3) {
			byte b = bgr[i];
			bgr[i] = bgr[i + 2];
			bgr[i + 2] = b;
		}
		writer.setChannels(4, false);
		writer.writeRows(bgr, bgr.length, 1, h + 1, 3, true, 0);
		writer.flush();
	}

	public String getErrorMessage() {
		return null;
	}

	public boolean hasError() {
		return false;
	}

	public int getErrorCode() {
		return 0;
	}

	public boolean hasOptions() {
		return false;
	}

	public boolean canConvert() {
		return false;
	}
}
