/*
 * Wraps a base toolkit so that it is built from a ToolkitConfig. The constructor passes two gates,
 * a processEvent(null) result and then config.checkLicense(), and throws if either fails. Only
 * after both pass does it set its cache, buffer, logging and strict-mode flags and apply the
 * config properties. Page size getters load the page before they read its dimensions. Per-page
 * text getters read fields of the PageBitmap and return null or 0 when no page is there. An URL
 * set with setPageUrl takes the place of the inherited base URL.
 */
package view.toolkit;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.URL;

import ji.document.DocumentFlags;
import ji.image.PageBitmap;
import ji.logging.jiLogger;
import ji.res.LicenseChecker;
import view.util.FlagUtils;
import ji.v1event.ViewEvent;

import startji.logging.jiLogManager;

public class ViewerToolkit extends BaseToolkit implements jiLogger{

    private URL pageUrl = null;
    private static final long serialVersionUID = 4335474779793354038L;

    public ViewerToolkit(String id, ToolkitConfig config) throws FileNotFoundException, Exception {
        super(config.getSource(), config.getUserName(), config.getFilePath(), null, id);
        // Only a positive size is used, and it is used for both sides: a value of 800 gives an
        // 800x800 view, while 0 or less keeps the default.
        if (config.getMaxSize() > 0) {
			this.setViewSize(new Dimension(config.getMaxSize(), config.getMaxSize()));
		}
        log("ViewONE Toolkit: initializing step 1a got id " + getId());
        log("ViewONE Toolkit: initializing step 2...");
        log("ViewONE Toolkit: checking license..." + LicenseChecker.describeLicense(id, true));
        // A false result here is the first license failure, and in that case config.checkLicense()
        // is never called.
        boolean res = processEvent((ViewEvent)null);

        // A non-null msg marks failure on either path, so both failures are logged and then end in
        // the same single exception thrown below.
        String msg = null;
        if (!res) {
            msg = "license failed - invalid/missing or servlet not licensed.";
            log("ViewONE Toolkit: " + msg);
        }else {
            try {
                config.checkLicense();
                log("ViewONE Toolkit: license ok.");
            }catch (Exception e) {
                msg = "license failed - " + e.getMessage();
                log("ViewONE Toolkit: " + msg);
            }
        }
        if (msg != null) {
			throw new Exception(msg);
		}

        // These flags are set only once the license has passed, because a failure throws before
        // reaching this point; the page buffer size is fixed at 5.
        setFlag(DocumentFlags.ENABLE_CACHE, true);
        setFlagValue(DocumentFlags.PAGE_BUFFER_SIZE, 5);
        setFlag(DocumentFlags.ENABLE_LOGGING, true);

        // Strict mode goes through FlagUtils keyed by id rather than through this instance's own
        // setFlag.
        FlagUtils.setFlag(DocumentFlags.STRICT_MODE, true, id);

        // The config properties are applied last, after all the flag defaults above.
        applyProperties(config.getProperties());
    }

	/**
	 * The page is loaded first, and a load failure is only logged, so the dimension is still read
	 * from super afterwards.
	 */
	public int getPageWidth(int page) {
        preparePage(page);
        return super.getPageDimension(page).width;
    }

	public int getPageHeight(int page) {
        preparePage(page);
        return super.getPageDimension(page).height;
    }

    /**
     * Exceptions from loadPage are passed to jiLogManager under this toolkit's id and never reach
     * the caller.
     */
    private void preparePage(int pageNum) {
        try {
             super.loadPage(pageNum);
        }catch (Exception e) {
            jiLogManager.handleException(getId(), e);
        }
    }

	public int getPageRotation(int pageNum) {
        return getRotationOf(pageNum, null);
    }

	public int getPageCount() {
        return countPages();
    }

    @Override
	public void openDocument(String filename) throws Exception {
        super.openDocument(filename);
    }

	/**
	 * Forwards only the filename and filetype, always with the fixed value 1 as the third
	 * argument.
	 */
	public void addEntry(String filename, String filetype, boolean sort) throws Exception {
        super.insertEntry(filename, filetype, 1);
    }

	public void addEntries(Object[] filesTypesAndOrder) throws Exception {
        super.insertEntries(filesTypesAndOrder, 1);
    }

    /**
     * The cache is cleared and closing is set before the streams close and super.dispose runs. An
     * exception logs and skips the steps after it.
     */
    @Override
	public void dispose() {
        try {
             this.clearCache();
             setClosing(true);
             closeStreams();
             super.dispose();
        }catch (Exception e) {
        	jiLogManager.handleException(getId(), e);
        }
    }

	/**
	 * Text is written only when jiLogManager reports trace level 11.
	 */
	public void log(String msg) {
        if (jiLogManager.isTrace(11))
            jiLogManager.logText(getId(), msg);
    }

	/**
	 * Nothing happens unless stack traces are on. A null msg is skipped, but the exception is
	 * still handled.
	 */
	public void log(String msg, Throwable ex) {
        if (jiLogManager.isStackTrace()) {
            if (msg!=null)
                jiLogManager.logText(getId(), msg);
            jiLogManager.handleException(getId(), ex);
        }
    }

	public String getPageTitle(int pageNum) {
        PageBitmap page = getPage(pageNum);
        if (page != null) {
			return page.pageTitle;
		}
        return null;
    }

	public String getPageLabel(int pageNum) {
        PageBitmap page = getPage(pageNum);
        if (page != null) {
			return page.pageLabel;
		}
        return null;
    }

	public String getPageSize(int pageNum) {
        PageBitmap page = getPage(pageNum);
        if (page != null) {
			return page.pageSize;
		}
        return null;
    }

	public String getPageText(int pageNum) {
        PageBitmap page = getPage(pageNum);
        if (page != null) {
			return page.pageText;
		}
        return null;
    }

	/**
	 * Unlike the String getters, which return null when no page is there, this one returns 0.
	 */
	public int getPageOffset(int pageNum) {
        PageBitmap page = getPage(pageNum);
        if (page != null) {
			return page.pageOffset;
		}
        return 0;
    }

	/**
	 * Any failure while getting or using the image writer is logged under this id and is not
	 * thrown.
	 */
	public void writeImage(OutputStream out, Rectangle rect) {
        try {
            getImageWriter().write(out, rect);
        }catch (Exception e) {
            jiLogManager.handleException(getId(), e);
        }
    }

	public void setPageUrl(URL url) {
        this.pageUrl = url;
    }

    /**
     * Once an URL has been set it wins; setting it back to null restores the inherited base URL.
     */
    @Override
	public URL getBaseUrl() {
        if (pageUrl != null) {
			return pageUrl;
		} else {
			return super.getBaseUrl();
		}
    }
}
