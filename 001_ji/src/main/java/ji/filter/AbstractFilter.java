package ji.filter;

import ji.document.DocumentModel;
import ji.image.PageBitmap;
import ji.io.DataSource;

/**
 * A filter converting documents page by page (convert, then writeOutput). A page is complete once
 * preparePage has marked it for writing, until cleanup drops it after a failed write.
 */
public abstract class AbstractFilter extends BaseFilter {

	protected String filterName;
	private final java.util.Set<PageBitmap> complete = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<PageBitmap, Boolean>());
	private boolean fitToPage;

	@Override
	public void setContext(String context) {
		super.setContext(context);
		filterName = context;
	}

	public abstract PageBitmap convert(ConversionRequest request) throws Exception;

	@Override
	protected PageBitmap generateImage(ConversionRequest request) throws Exception {
		return convert(request);
	}

	public void release(PageBitmap page, DocumentModel document) {
	}

	@Override
	public void closeOutput(PageBitmap page, DocumentModel document) {
		release(page, document);
	}

	public int[] getPageOrder(DataSource source, PageBitmap page, String mimeType) throws Exception {
		return null;
	}

	@Override
	public int[] getPageOffsets(DataSource source, PageBitmap page, String mimeType) throws Exception {
		return getPageOrder(source, page, mimeType);
	}

	/** True unless the document is blocked. */
	protected boolean checkValue(DocumentModel document) {
		return !isBlocked(document);
	}

	/** Marks the page as written; it stays complete unless cleanup drops it after a failure. */
	protected void preparePage(PageBitmap page, String context) {
		synchronized (complete) {
			complete.add(page);
		}
	}

	protected boolean isComplete(PageBitmap page, String context) {
		synchronized (complete) {
			return complete.contains(page);
		}
	}

	protected void cleanup(PageBitmap page) {
		synchronized (complete) {
			complete.remove(page);
		}
	}

	public boolean isAvailable(String filterName) {
		return isAvailable();
	}

	public boolean isSupportedFormat(String mimeType, DocumentModel document) {
		return supportsMimeType(mimeType);
	}

	public boolean acceptsContentType(String contentType) {
		return supportsMimeType(contentType);
	}

	public boolean canConvert(String contentType) {
		return canConvert();
	}

	/** Capability bits of the filter for a request type. */
	public int getCapabilities(DocumentModel document, int requestType) {
		return 0;
	}

	public boolean isFitToPage() {
		return fitToPage;
	}

	public void setFitToPage(boolean fit) {
		fitToPage = fit;
	}

	public boolean isUnlockRequired() {
		return false;
	}

	public String getFilterId() {
		return getClass().getName();
	}

	public String getDescription(String mimeType) {
		return getFilterName();
	}
}
