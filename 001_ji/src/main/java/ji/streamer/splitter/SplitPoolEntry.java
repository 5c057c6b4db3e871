package ji.streamer.splitter;

import java.awt.Dimension;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import ji.document.DocumentModel;
import ji.document.datasource.DataSource;
import ji.filter.FilterSettings;
import ji.filter.RestrictedFilterSettings;
import ji.filter.TransformFilterSettings;
import ji.image.PageImage;
import ji.io.FileAccess;
import ji.io.StreamException;
import ji.io.StreamSource2;
import ji.io.VirtualFile;
import ji.server.pdf.splitter.PageSplitDocument;
import ji.server.pdf.splitter.PdfLoader;
import ji.streamer.cache.CachedDocument;
import ji.streamer.cache.CachedDocument.PartFileCursor;
import ji.streamer.client.RequestContext;
import app.streamer.servlet.AbstractStreamerServlet;
import view.toolkit.ToolkitConfig;
import view.toolkit.ViewerToolkit;
import view.util.BoolParser;
import view.util.ParamUtil;
import ji.v1event.PageListener;
import ji.pool.PoolBase;
import ji.pool.PoolItem;
import ji.pool.PoolKey;

import garrarel.pdf.splitter.SplitFileProvider;

import org.apache.pdfbox.io.RandomAccessFile;
import org.apache.pdfbox.pdmodel.PDDocument;
import pdf.splitter.ResourceWriter;

import startji.logging.jiLogManager;
import startji.logging.jiLoggingLogger;

/**
 * Pool entry that holds a document opened for page splitting.
 */

public class SplitPoolEntry extends PoolBase
        implements PoolItem, jiLoggingLogger {

    /** The default timeout. */
    private static int defaultTimeout = 30000;

    /** The instance count. */
    private static int instanceCount = 0;

    /** The document. */
    protected SplitDocument document;

    /** The pool name. */
    String poolName = null;

    /** The title. */
    protected String title;

    /** The source name. */
    protected String sourceName;

    /** The dpi. */
    protected double dpi;

    /** True if the document has been loaded. */
    protected boolean loaded = false;

    /** The settings. */
    BaseStreamer settings;

    /** The cache. */
    CachedDocument cache;

    /** The servlet. */
    RequestContext servlet = null;

    /** The source. */
    private DataSource source;

    /**
     * Default constructor.
     *
     * @param settings The settings
     */
    public SplitPoolEntry(BaseStreamer settings) {
        this.settings = settings;
        synchronized (SplitPoolEntry.class) {
            // Entries are named from a running counter: the first is "splitpool-0", the next
            // "splitpool-1", and so on. The name also labels the entry's log output.
            poolName = "splitpool-" + (instanceCount++);
        }
    }

    /**
     * toString method.
     *
     * @return <code>String</code>.
     */
    @Override
    public String toString() {
        return title;
    }

    /**
     * This is called when an entry needs to be wiped to save space.
     * This is expected to free up as much memory as possible.
     *
     * @return true, if the instance was able revert to a small state.
     */
    public boolean expire() {
        synchronized (this) {
            // Clearing loaded first makes the next acquire reload the document. Each release step
            // swallows its own failure so the remaining resources are still released.
            loaded = false;
            log("expiring " + getLogName());
            try {
                if (document != null) {
                    document.releaseResources();
                }
            } catch (Exception ex5) {
            }
            if (cache != null) {
                try {
                    // A split cache releases each part file in turn; an unsplit cache releases its
                    // single document.
                    if (cache.hasFirstPart()) {
                        PartFileCursor partFiles = cache.iteratePartFiles();
                        while (partFiles.hasNext()) {
                            partFiles.next();
                            try {
                                partFiles.releasePart();
                            } catch (Exception ex4) {
                            }
                        }
                    } else {
                        try {
                            cache.releaseDocument();
                        } catch (Exception ex3) {
                        }
                    }
                } catch (Exception ex2) {
                }

                // let the garbage collecter do its job
                cache = null;
            }
        }
        // Expiry reports success whether or not the releases succeeded.
        return true;
    }

    /**
     * This returns the base viewer instance.
     *
     * @return the viewer instance
     */
    public Object getDocument() {
        synchronized (this) {
            return document;
        }
    }

    /**
     * This is used to request an instance of the server that we can
     * use.
     *
     * @param listener the listener to listen to the viewer
     * @param reload true, if the document should be reloaded (ie. even if one yet exist)
     * @return an instance of the server
     * @exception SplitterException A splitter exception has occurred
     * @exception IOException A IO error has occurred
     * @exception Exception An exception has occurred
     */
    public SplittableDocument acquire(final PageListener listener,
                                      final boolean reload)
            throws SplitterException, IOException, Exception {
        synchronized (this) {
            // The document is created once per entry and then reused. createDocument returns null
            // on failure, in which case nothing is loaded and null is returned.
            if (document == null) {
                document = createDocument(listener);
            }
            // A load happens when the entry is not loaded, for example after expire or a
            // whole-document transform, or when the caller asks for a reload.
            if ((document != null) && ((!loaded) || reload)) {
                loadDocument(title, sourceName, document, true);
            }
            return document;
        }
    }

    /**
     * Load the document into the viewer.
     *
     * @param documentTitle The title
     * @param targetKey The target key
     * @param viewer The viewer
     * @param fullOpen The full open
     * @exception StreamException A stream exception has occurred
     * @exception SplitterException A splitter exception has occurred
     * @exception FileNotFoundException A file not found exception has occurred
     * @exception Exception An exception has occurred
     */
    protected void loadDocument(final String documentTitle,
                                final String targetKey,
                                final ViewerToolkit viewer,
                                final boolean fullOpen)
            throws StreamException,
            SplitterException,
            FileNotFoundException,
            Exception {
        File f = null;
        loaded = false;

        try {
            // Only an unsplit cache needs a single file. The transformed static data file is
            // preferred, the original document file is the fallback, and either one must exist on
            // disk. The cache has to have been set through setKey.
            if (!cache.hasFirstPart()) {
                f = cache.getStaticDataFile();
                if (f == null) {
                    f = cache.acquireDocumentFile();
                    log("[loadDocInternal] Using original document");
                } else {
                    log("[loadDocInternal] Using transformed document");
                }
                if (f == null) {
                    throw new SplitterException("Document repository has returned an invalid file (" + f + ")");
                } else if (!f.exists()) {
                    throw new SplitterException("Document repository has returned a file that doesn't exist (" + f + ")");
                }
            }
        } catch (FileNotFoundException ex1) {
            throw ex1;
        }

        // failures while loading are always passed on to the caller
        final boolean rethrow = true;
        try {
            DocumentModel.PageSpec[] files = null;

            // if this is a split document then we need to create a
            // file array rather than a single file
            if (cache.hasFirstPart()) {
                int page;
                if (source == null) {
                    throw new SplitterException(
                            "Document source not specified");
                } else {
                    // Part files and source entries are walked in step. The n-th part file takes
                    // its page number from the n-th source entry's "pageNumber" parameter, falling
                    // back to 1 when that is missing or not a number. The source therefore needs
                    // at least as many entries as the cache has part files.
                    final PartFileCursor partFiles = cache.iteratePartFiles();
                    int pos = 0;
                    final List<DocumentModel.PageSpec> l = new ArrayList<DocumentModel.PageSpec>();
                    while (partFiles.hasNext()) {
                        page =
                                BoolParser
                                        .parseIntOrDefault(ParamUtil
                                                .getString(source
                                                        .getEntries()[pos++]
                                                        .toString(), "pageNumber",
                                                        "1"), 1);

                        partFiles.next();
                        final DocumentModel.PageSpec spec = new DocumentModel.PageSpec();

                        spec.path = partFiles.getFile().getAbsolutePath();
                        spec.name = partFiles.getName();
                        spec.pageNumber = page;

                        l.add(spec);
                    }
                    files = new DocumentModel.PageSpec[l.size()];
                    l.toArray(files);
                }
            }

            log("acquired1 " + getLogName());

            try {
                if (files == null) {
                    final String absPath = f.getAbsolutePath();

                    log("opening doc: " + absPath);

                    // set the dpi if we have one
                    if (dpi > -1) {
                        // The resolution is truncated to an int, so a zoom of 150.7 gives 150. It
                        // is applied only for single-file documents.
                        viewer.setResolution((int) dpi);
                    }

                    viewer.addEntry(absPath, targetKey, fullOpen);
                } else {
                    log("opening page array");
                    viewer.addEntries(files);
                }

                // When the viewer did not open, loaded stays false. Only an error message starting
                // with "format exception", in any case, becomes an exception. A null or other
                // message returns normally and leaves the entry unloaded, so the next acquire
                // tries again.
                if (!viewer.isOpen()) {
                    loaded = false;
                    log("unable to open doc: " + viewer.getErrorMessage());
                    final String error = viewer.getErrorMessage();
                    // check for error
                    if (error != null) {
                        AbstractStreamerServlet.logDocumentError(servlet,
                                "Can't open document", documentTitle);
                        if (error.toLowerCase().startsWith("format exception")) {
                            throw new StreamException(
                                    "Unrecognised document type for id " +
                                            documentTitle);
                        }
                    }
                } else {
                    log("document open: " + documentTitle);

                    final boolean isTrace =
                            jiLogManager.isTrace(24);

                    if (isTrace) {
                        log("Checking the document mimetype");
                    }
                    // The first page title is taken as the MIME type. With a parsed PDF it comes
                    // from the PDF document, otherwise from the toolkit.
                    final String mime =
                            viewer.getPageTitle(1);
                    if (isTrace) {
                        log("Document mimetype set: " +
                                mime);
                    }

                    // check to see if the mimetype is supported
                    if (!isSplittable(mime)) {
                        final String mimeText = (mime == null) ? "(empty)" : mime;
                        final String message = "MIME type " + mimeText + " is unrecognised for splitting.";
                        log(message);
                        throw new PageSplitException(message);
                    }
                    
                    // loaded becomes true only after the document has opened and its type has
                    // passed the splittable check.
                    loaded = true;
                }
            } catch (Exception ex2) {
                if (rethrow) {
                    throw ex2;
                } else {
                        jiLogManager.handleException(getLogName(), ex2);
                }
            }
        } catch (Exception ex1) {
            if (rethrow) {
                throw ex1;
            } else {
                jiLogManager.handleException(getLogName(), ex1);
            }
        }
    }

    /**
     * Checks if is splittable.
     *
     * @param mime The mime
     * @return true, if is splittable
     */
    protected boolean isSplittable(String mime) {
        return isImageOrPdfMime(mime);
    }

    /**
     * Checks if is image or pdf mime.
     *
     * @param mime The mime
     * @return true, if is image or pdf mime
     */
    public static boolean isImageOrPdfMime(String mime) {
        final String mimeTypes[] = { "tif",
                "image/tiff",
                "pdf",
                "application/pdf" };

        boolean match = false;
        // Matching is a case-insensitive substring test, so "image/TIFF" and "application/pdf; x"
        // both match. Any office type also counts, and a null MIME type is never splittable.
        if (mime != null) {
            for (int i = 0; i < mimeTypes.length; i++) {
                if (mime.toLowerCase().indexOf(mimeTypes[i]) != -1) {
                    match = true;
                    break;
                } else {
                    match = isOfficeMime(mime);
                    if (match) {
                        break;
                    }
                }
            }
        }
        return match;
    }

    /**
     * Checks if is an office document mime.
     *
     * @param mime The mime
     * @return true, if is an office document mime
     */
    public static boolean isOfficeMime(String mime) {
        final String mimeTypes[] = { "application/msword",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "application/vnd.ms-powerpoint",
                "application/vnd.openxmlformats-officedocument.presentationml.presentation"};

        boolean match = false;
        if (mime != null) {
            for (int i = 0; i < mimeTypes.length; i++) {
                // This is a case-insensitive substring match against the Word and PowerPoint
                // types, and null gives false.
                if (mime.toLowerCase().indexOf(mimeTypes[i]) != -1) {
                    match = true;
                    break;
                }
            }
        }
        return match;
    }


    /**
     * Create a new viewer and get it working.
     *
     * @param listener The listener
     * @return The split document
     * @exception Exception The exception
     */
    protected SplitDocument createDocument(final PageListener listener)
            throws Exception {
        ViewerToolkit viewer = null;
        SplitDocument d = null;
        try {
            // we need to create a doc object to use
            log("we need to create a doc object to use");
            try {
                // The entry's pool name is also used as the toolkit's name.
                d = new SplitDocument(poolName, settings);

                // The listener is attached only when the document asks for one.
                if (d.needsListener()) {
                    d.setListener(listener);
                }

                log("acquired2 " + getLogName());

                // If enabling fails, the half-made document is closed and disposed, and null is
                // returned instead of an exception. Any other failure during creation is logged
                // and also returns null.
                try {
                    d.setEnabled(settings.isEnabled());
                } catch (Exception ex1) {
                    if (d != null) {
                        d.closeDocument();
                        d.dispose();
                    }
                    d = null;
                    jiLogManager.handleException(getLogName(), ex1);
                }

                // return the doc
                return d;
            } catch (Throwable ex2) {
                jiLogManager.handleException(getLogName(), ex2);
                return null;
            }
        } finally {
            if ((viewer != null) && (cache != null)) {
            }
        }
    }

    /**
     * getPoolName method.
     *
     * @return <code>String</code>.
     */
    public String getLogName() {
        return poolName;
    }

    /**
     * After the viewer has been released we reset so that it can be
     * reference.
     *
     * @exception Exception Reset has failed
     */
    public synchronized void reset() throws Exception {
        // nothing to reset
    }

    /**
     * log method.
     *
     * @param message a <code>String</code> value.
     */
    public void log(String message) {
        // Messages are written only when trace level 36 is on. An entry without a pool name logs
        // under "servlet".
        if (jiLogManager.isTrace(36)) {
            jiLogManager.logText((poolName == null) ? "servlet" : poolName, message);
        }
    }

    /**
     * log method.
     *
     * @param text a <code>String</code> value.
     * @param ex an <code>Throwable</code> value.
     */
    public void log(String text, Throwable ex) {
        if (jiLogManager.isTrace(36)) {
            jiLogManager.logText((poolName == null) ? "servlet" : poolName, text);
            jiLogManager.logTraceStackTrace((poolName == null) ? "servlet" :
                    poolName, ex);
        }
    }

    /**
     * close method.
     */
    public void dispose() {
        // expire runs first, so part files and cached resources are released before the document
        // itself is closed, flushed and disposed. clear then drops the key values.
        expire();

        synchronized (this) {
            if (document != null) {
                try {
                    document.close(true);
                    document.flush();
                } catch (Exception ex1) {
                }
                try {
                    document.dispose();
                } catch (Exception ex2) {
                }
                document = null;
            }

            clear();
        }
        // The log writer for the pool name is detached last.
        jiLogManager.setLogWriter(getLogName(), null);
    }

    /**
     * getTitle method.
     *
     * @return <code>String</code>.
     */
    public String getTitle() {
        return title;
    }

    /**
     * setKey method.
     *
     * @param key a <code>PoolKey</code> value.
     */
    @Override
    public void setKey(final PoolKey key) {
        // Keys of any other type are ignored entirely, including the superclass call. The key's
        // zoom is stored as the dpi.
        if (key instanceof SplitterKey) {
            super.setKey(key);
            title = ((SplitterKey) key).getDocumentId();
            source = ((SplitterKey) key).getDataSource();
            cache = ((SplitterKey) key).getCache();
            servlet = ((SplitterKey) key).getClient();
            sourceName = ((SplitterKey) key).getOutputName();
            dpi = ((SplitterKey) key).getZoom();
        }
    }

    /**
     * clear method.
     */
    @Override
    public void clear() {
        title = null;
        source = null;
        sourceName = null;
        super.clear();
    }

    /**
     * SplitDocument definition.
     */
    private class SplitDocument
            extends ViewerToolkit
            implements SplittableDocument {

        /** The pdf document. */
        PageSplitDocument pdfDocument = null;

        /** True if the document is renderable. */
        private boolean renderable = false;

        /**
         * Create a new SplitDocument.
         *
         * @param id
         *            The name
         * @param config
         *            The config
         * @exception FileNotFoundException
         *                A file not found exception has occurred
         * @exception Exception
         *                An exception has occurred
         */
        public SplitDocument(String id, ToolkitConfig config)
                throws FileNotFoundException, Exception {
            super(id, config);
        }

        /**
         * This should release the low level document resources.
         */
        public void releaseResources() {
            renderable = false;
            // A close failure is ignored so that the splitters are still shut and the reference is
            // dropped.
            if (pdfDocument != null) {
                try {
                    pdfDocument.close();
                } catch (IOException ex1) {
                }
                pdfDocument.closeSplitters();
                pdfDocument = null;
            }

            // A positive maximum size resets the render box to a square, so 2000 gives 2000 by
            // 2000, before the toolkit document is closed.
            if (settings != null && settings.getMaxSize() > 0) {
                super.setDimension(new Dimension(settings.getMaxSize(),
                        settings.getMaxSize()));
            }
            super.closeDocument();
        }

        /**
         * This will return the number of pages in this document.
         *
         * @return int The page count
         */
        @Override
        public int getPageCount() {
            // Each page query goes to the parsed PDF when one exists and to the toolkit otherwise.
            if (pdfDocument != null) {
                return pdfDocument.getNumberOfPages();
            } else {
                return super.getPageCount();
            }
        }

        /**
         * This will return the title for the specified page in the document.
         *
         * @param pageNumber
         *            The page number
         * @return String The page title
         */
        @Override
        public String getPageTitle(int pageNumber) {
            if (pdfDocument != null) {
                return pdfDocument.getPageTitle(pageNumber);
            } else {
                return super.getPageTitle(pageNumber);
            }
        }

        /**
         * This will return the label for the specified page in the document.
         *
         * @param pageNumber
         *            The page number
         * @return String The page label
         */
        @Override
        public String getPageLabel(int pageNumber) {
            if (pdfDocument != null) {
                return pdfDocument.getPageLabel(pageNumber);
            } else {
                return super.getPageLabel(pageNumber);
            }
        }

        /**
         * This will return the size for the specified page in the document.
         *
         * @param pageNumber
         *            The page number
         * @return String The page size
         */
        @Override
        public String getPageSize(int pageNumber) {
            if (pdfDocument != null) {
                return pdfDocument.getPageSize(pageNumber);
            } else {
                return super.getPageSize(pageNumber);
            }
        }

        /**
         * This will return the text for the specified page in the document.
         *
         * @param pageNumber
         *            The page number
         * @return String The page text
         */

        @Override
        public String getPageText(int pageNumber) {
            if (pdfDocument != null) {
                return pdfDocument.getPageText(pageNumber);
            } else {
                return super.getPageText(pageNumber);
            }
        }

        /**
         * This will return the offset to the specified page from the zeroth
         * position.
         *
         * @param pageNumber
         *            The page number
         * @return int The page offset
         */
        @Override
        public int getPageOffset(int pageNumber) {
            if (pdfDocument != null) {
                return pdfDocument.getPageOffset(pageNumber);
            } else {
                return super.getPageOffset(pageNumber);
            }
        }

        /**
         * This will render the specified page.
         *
         * @param pageNumber
         *            The page number
         * @return PageImage The rendered page
         */
        @Override
        public PageImage renderPage(int pageNumber) {
            // check to see if we're dealing with a PDF document or an image
            if (pdfDocument != null) {
                return pdfDocument.renderPage(pageNumber);
            } else {
                return super.renderPage(pageNumber);
            }
        }

        /**
         * This will close the document and release all resources.
         */
        @Override
        public void dispose() {
            if (pdfDocument != null) {
                // Dispose shuts the splitters and drops the PDF document without calling its
                // close, unlike releaseResources.
                pdfDocument.closeSplitters();
                pdfDocument = null;
            }
            super.dispose();
        }

        /**
         * This returns true if the document is currently open.
         *
         * @return boolean True if the document is open
         */
        @Override
        public boolean isOpen() {
            // A parsed PDF counts as open even when the toolkit itself failed to open the file.
            if (pdfDocument != null) {
                return true;
            } else {
                return super.isOpen();
            }
        }

        /**
         * Check to see if this resource manager belongs to an instance pool.
         *
         * @return boolean True if this entry is pooled
         */
        @Override
        public boolean isPooled() {
            return true;
        }

        /**
         * This is called to add file entries to this viewer.
         *
         * @param files
         *            This is only used if we have split a document down into
         *            sections
         * @exception Exception
         *                An exception eas occurred
         */
        @Override
        public void addEntries(final Object[] files) throws Exception {
            // we don't have a document yet so ...
            renderable = false;

            super.addEntries(files);

            // renderable follows whether the toolkit holds any entries after the add.
            if (super.hasEntries()) {
                renderable = true;
            }
        }

        /**
         * This is called to add a file entry to this viewer.
         *
         * @param original
         *            This is the original file we need to open
         * @param cache
         *            This is the cache filename we should use
         * @param open
         *            This is true if the document should be opened
         * @exception Exception
         *                An exception eas occurred
         */
        @Override
        public void addEntry(String original, final String cache,
                             final boolean open) throws Exception {
            // we don't have a document yet so ...
            renderable = false;

            if (open) {
                // The PDF parser runs before the toolkit open. If the toolkit then fails, its
                // exception below can be ignored as long as the parser produced a document.
                openDocument2(original);
            }

            // add the file
            try {
                log("Trying complete open");
                super.addEntry(original, cache, open);
                log("Finished complete open");
            } catch (Exception ex1) {
                // ignore the exception if we have a valid pdf document
                if (pdfDocument != null) {
                    log("Can't do complete open, using partial.");
                } else {
                    throw ex1;
                }
            }

            // see if we have parsed the PDF correctly
            if (!isOpen()) {
                log("Error opening #2");
            }

            // if this is not a renderable document then ...
            if (!super.isOpen()) {
                // renderable reflects only the toolkit's own state. A parsed PDF alone does not
                // make the document renderable, and a restricted document never is.
                log("Document type is not renderable.");
                renderable = false;
            }

            // if this is restricted then ...
            else if (super.isRestricted()) {
                log("Document type is not renderable.");
                renderable = false;
            } else {
                renderable = true;
            }

            if (!isOpen()) {
                // Resources are tidied only when neither the parser nor the toolkit has the
                // document open.
                if (pdfDocument == null) {
                    if (jiLogManager.isTrace(24)) {
                        log("Tidying up document");
                    }
                    releaseResources();
                }
            }
        }

        /**
         * This will open the specified file.
         *
         * @param fileName
         *            The file path
         * @exception Exception
         *                An exception has occurred
         */
        protected void openDocument2(String fileName) throws Exception {
            try {
                if (pdfDocument != null) {
                }

                // we need a temporary store for files
                FileAccess helper = FileAccess.create(this.getId());

                // The scratch file must be new. A file already at the temp path is treated as a
                // clash rather than reused or overwritten.
                File tmpFile =
                        new File(helper.getTempPath("tmp",
                                settings
                                        .isEnabled()));
                // just to make sure
                if (tmpFile.exists()) {
                    throw new IOException(
                            "Unable to create scratch file due to clash");
                }

                if (!tmpFile.createNewFile()) {
                    throw new IOException("Unable to create scratch file");
                }

                PDDocument document = null;

                // With the setting enabled, input and scratch output go through VirtualFile
                // providers. Otherwise the original is read as a plain File and the scratch file
                // is opened read-write directly.
                if (settings.isEnabled()) {
                    // we need to define our input source
                    VirtualFile inputFile =
                            new VirtualFile(fileName, false, false, 0, false, false,
                                    this.getId(), false, settings.isEnabled(), false);
                    // and open the scratch file so that we can write to it
                    VirtualFile outputFile =
                            new VirtualFile(tmpFile.getAbsolutePath(),
                                    true, false, 0,
                                    false, false, this.getId(),
                                    false, settings.isEnabled(), false);

                    document =
                            PdfLoader.load(new SplitFileProvider(inputFile,
                                    this.getId(), false),
                                    new SplitFileProvider(outputFile,
                                            this.getId(),
                                            true), SplitPoolEntry.this,
                                    this.getId());
                } else {
                    // now we can write to our file
                    RandomAccessFile in = new RandomAccessFile(tmpFile, "rw");

                    document = PdfLoader.load(new File(fileName), in,
                            SplitPoolEntry.this, this.getId());
                }

                // we must have a parser so ...
                if (document instanceof PageSplitDocument) {
                    pdfDocument =
                            ((PageSplitDocument) document);

                    // configure the splitter
                    Properties prop = new Properties();
                    // Splitter options are passed as string properties. The timeout is the
                    // settings value in text form, so 30000 becomes "30000".
                    prop.put("preProcess", "true");
                    prop.put("stripResources", "true");
                    prop.put("onlySplitWhenNeeded", "true");

                    if (settings != null) {
                        prop.put("tokenParsingTimeout", ""
                                + settings.getTimeout());
                    }
                    pdfDocument.applyProperties(prop);

                    // try decryption when we cannot read the number of pages
                    if (pdfDocument.isEncrypted() &&
                            (pdfDocument.getNumberOfPages() == -1)) {
                        // Only an encrypted file whose page count reads as -1 gets the
                        // empty-password unlock. A failed unlock is logged and the document is
                        // kept as it is.
                        log("Unable to parse pages in PDF, trying decryption");
                        try {
                            pdfDocument.unlockWithEmptyPassword();
                            if (pdfDocument.getNumberOfPages() == -1) {
                                log("Unable to parse pages in PDF, even after decryption");
                            }
                        } catch (Exception ex) {
                            log("Cannot decrypt the streams in this document", ex);
                        }
                    }
                    log("acquired3 " + this.getId());
                } else {
                    log("Error opening #1");

                    // this is not a document that we like
                    pdfDocument = null;
                }
            } catch (IOException iex) {
                // An IOException here is logged and swallowed rather than rethrown. addEntry then
                // carries on with the toolkit's own open, which handles files the PDF loader
                // cannot parse.
                log("Can't parse file as PDF (" + iex.getMessage() + ")");
                log("Retrying as TIFF");
            } catch (Throwable ex1) {
                throw ex1;
            }
        }

        /**
         * Writes the specified page to the output stream.
         *
         * @param page
         *            The page number to write
         * @param out
         *            The output stream
         * @param xrefProcessor
         *            The xref processor
         * @return boolean <code>true</code> if the page was written
         */
        public boolean writePage(int page, final OutputStream out,
                                 final ResourceWriter xrefProcessor) {
            return renderPageInternal(page, out, xrefProcessor, false, -1);
        }

        /**
         * Writes a scaled version of the specified page to the output stream.
         *
         * @param page
         *            The page number to write
         * @param out
         *            The output stream
         * @param xrefProcessor
         *            The xref processor
         * @param longSide
         *            The long side
         * @return boolean <code>true</code> if the page was written
         */
        public boolean writeScaledPage(int page, final OutputStream out,
                                       final ResourceWriter xrefProcessor,
                                       final int longSide) {
            return renderPageInternal(page, out, xrefProcessor, true, longSide);
        }

        /**
         * Writes the specified page to the output stream.
         *
         * @param page
         *            The page number to write
         * @param out
         *            The output stream
         * @param xref
         *            The xref processor
         * @param scale
         *            True if it should be scaled
         * @param longSide
         *            The long side
         * @return boolean <code>true</code> if the page was written
         */
        private boolean renderPageInternal(int page, final OutputStream out,
                                           final ResourceWriter xref,
                                           final boolean scale,
                                           final int longSide) {
            // Unscaled pages of a parsed PDF are written straight from the PDF document. Scaled
            // output, and every page when there is no parsed PDF, is rendered by the toolkit into
            // a file and then copied to the stream.
            FileAccess helper = null;
            boolean written = false;

            // if this is not a scaled output then ...

            if ((pdfDocument != null) && (!scale)) {
                written = (pdfDocument.writePage(page, out, xref));
            } else {
                int worked = 0;

                try {
                    // retrieve a local file
                    helper = FileAccess.create(this.getId());

                    String srcName = null;

                    // With the setting enabled a fresh temp path is the render target; otherwise
                    // the helper's own path is used.
                    if (settings.isEnabled()) {
                        srcName = helper.getTempPath("tmp", true);
                    } else {
                        srcName = helper.getPath();
                    }

                    // scale down
                    if (scale && (longSide > 20)) {
                        // Sizes of 20 or less leave the current dimension untouched. A long side
                        // of 800 renders into an 800 by 800 box.
                        setDimension(new Dimension(longSide, longSide));
                    }

                    // set pos
                    setCurrentPage(page);

                    // create scaled version or good version
                    if (scale) {
                        written = renderScaledFileTo(srcName);
                    } else {
                        written = renderFileTo(srcName);
                    }

                    // check for reasonable outcome
                    if (written && (getLastError() == null)) {
                        written = true;

                        // Output is copied only when rendering reported success and the toolkit
                        // holds no last error. A missing or empty result file still leaves written
                        // true with nothing sent to the stream.
                        final VirtualFile source =
                                new VirtualFile(srcName, false, false, 0, false,
                                        this.getId(), false);

                        try {
                        // make sure its okay
                        if (VirtualFile.exists(srcName, this.getId())) {
                            if (source.size() > 0) {
                                // The rendered file is copied in 10240-byte chunks until read
                                // returns -1, and is deleted afterwards.
                                final byte[] buffer = new byte[10240];

                                final StreamSource2 in =
                                        new StreamSource2(source);
                                int read = 0;
                                try {
                                    while ((read = in.read(buffer)) > -1) {
                                        out.write(buffer, 0, read);
                                    }
                                } finally {
                                    in.close();
                                }
                            }
                        }
                        } finally {
                        // get rid of this
                        if (VirtualFile.exists(srcName, this.getId())) {
                            VirtualFile.delete(srcName, this.getId());
                        }
                        }
                    }
                } catch (Exception ex) {
                    // Any failure, including an Error, yields false instead of propagating to the
                    // caller.
                    jiLogManager.handleException(this.getId(), ex);
                    written = false;
                } catch (Error ex2) {
                    written = false;
                }
            }
            return written;
        }

        /**
         * This is called to check if this viewer can provide bookmark
         * information for the document.
         *
         * @return boolean <code>true</code> if the document is renderable
         */
        public boolean supportsBookmarks() {
            return renderable;
        }

        /**
         * This returns true if the document's filter does not refuse it.
         *
         * @return true if the document is allowed
         */
        public boolean isAllowed() {
            final FilterSettings settings =
                    getDocumentModel().filterSettings;

            // The answer comes from the model's filter settings. Restricted settings give their
            // allowed flag, and any other settings give true.
            if (settings instanceof RestrictedFilterSettings) {
                return ((RestrictedFilterSettings) settings).isAllowed();
            } else {
                return true;
            }
        }

        /**
         * This will return true if this viewer supports access to text layer
         * information.
         *
         * @return boolean true if the current instance supports text layer
         *         information
        */
        public final boolean supportsText() {
            // Text support needs the entry's document to exist and be open.
            if (SplitPoolEntry.this.document == null) {
                return false;
            } else if (!isOpen()) {
                return false;
            } else {
                return SplitPoolEntry.this.document.hasTextLayer();
            }
        }

        /**
         * Transforms the document, or a single page of it.
         *
         * @param cucaFile
         *            The target file
         * @param originalFile
         *            The original file
         * @param pageNum
         *            The page number, or -1 for the whole document
         * @param flipVertical
         *            The flip vertical
         * @exception Exception
         *                An exception has occurred
         */
        public void open(String cucaFile, String originalFile, int pageNum,
                         boolean flipVertical) throws Exception {
            FilterSettings fs = SplitPoolEntry.this.document.getDocumentModel().filterSettings;

            // check the document type
            if (fs instanceof TransformFilterSettings) {
                try {
                    // attempt to transform the current document into what we want
                    ((TransformFilterSettings) fs)
                            .transform(originalFile, pageNum, cucaFile,
                                    flipVertical);
                } catch (Exception ex1) {
                    // The caught exception is replaced by one that names both files.
                    throw new Exception(
                            "Transformation failed - unable to transform " +
                                    originalFile + " to " +
                                    cucaFile);
                }
                // invalidate all the pages if the transformation was complete
                if (pageNum == -1) {
                    if (jiLogManager.isTrace(36)) {
                        log("[transformTo] Transformation complete for document");
                    }
                    // Clearing loaded makes the next acquire reload the document after a
                    // whole-document transform. A single-page transform leaves it loaded.
                    loaded = false;
                } else {
                    if (jiLogManager.isTrace(36)) {
                        log("[transformTo] Transformation complete for page " +
                                pageNum);
                    }
                }
            } else {
                // A document whose settings cannot transform is only logged, and no error is
                // raised.
                if (jiLogManager.isTrace(36)) {
                    log("[transformTo] Not a transformable document: " +
                            fs.getTypeName());
                }
            }
        }

        /**
         * Checks whether the current document can be transformed.
         *
         * @return boolean <code>true</code> if the document is transformable
         */
        public boolean isReady() {
            FilterSettings fs = SplitPoolEntry.this.document.getDocumentModel().filterSettings;

            // Only transform filter settings count as ready.
            if (fs instanceof TransformFilterSettings) {
                return true;
            } else {
                return false;
            }
        }    }
}
