/*
 * Converts an email message into a page bitmap, using a MessageSource that a subclass builds for
 * each request. The message's mime type selects an HTML or RTF MessageWriter, which renders the
 * page and reports its size and page count. messageSource and outputWriter are created lazily and
 * reused across calls; release drops the writer and closes the source, but keeps the source object
 * for the next initPage. Either convert or openMessage must create the writer before writeOutput
 * runs. The annotation methods test and rescale annotations against the first bitmap of a page.
 */
package lorvarix.filter.email;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.OutputStream;

import ji.annotate.Annotation;
import ji.annotate.AnnotationObject;
import ji.awt.Enumerator;
import ji.document.DocumentModel;
import ji.document.DocumentPart;
import ji.filter.AbstractFilter;
import ji.filter.ActionNames;
import ji.filter.AnnotationBounds;
import ji.filter.AnnotationHandler;
import ji.filter.ConversionListener;
import ji.filter.ConversionRequest;
import ji.filter.DocumentFilter;
import ji.image.PageBitmap;
import ji.io.FilterException;
import ji.res.MessageLookup;
import view.util.BoolParser;
import view.util.EnvironmentCheck;
import view.util.FlagUtils;
import view.util.PlatformUtil;
import ji.v1event.EventSink;

import startji.logging.jiLogManager;

public abstract class EmailFilter extends AbstractFilter implements DocumentFilter, ConversionListener, AnnotationHandler
{

    /**
     * Set by checkPassword when the document is protected and returned by getErrorMessage.
     */
    protected String errorMessage;
    protected MessageSource messageSource;
    /**
     * Read only by the catch block in convert: 2 returns a null bitmap and swallows the error, 1
     * logs the stack trace and rethrows, and any other value rethrows without logging.
     */
    protected int errorMode;
    /**
     * Created on first need by createWriter and set back to null by release, so the next
     * conversion builds a new writer.
     */
    protected MessageWriter outputWriter;
    protected String baseName;
    /**
     * Set by renderPage from the source's display type and used by convert as the page title in
     * place of baseName.
     */
    private String displayName = null;

    /**
     * Measured once in the constructor. It cancels out of convert's scale factor, and the download
     * branch can copy it into currentResolution.
     */
    private double screenResolution;
    /**
     * Always stamped on the bitmap and annotation resolution; changed through setResolution.
     */
    private double targetResolution;
    /**
     * Chosen again on each convert call and used only to compute the scale factor.
     */
    private double currentResolution;

    /**
     * Page size handed to the writer's setPage when renderPage runs.
     */
    private int pageWidth;
    private int pageHeight;
    private boolean fitToPage;

    public EmailFilter(String in_baseName)
    {
        baseName = in_baseName;

        targetResolution = 200;
        currentResolution = targetResolution;

        pageWidth = 597;
        pageHeight = 842;

        fitToPage = false;

        // Starts at 2, so a failed convert returns null instead of throwing.
        errorMode = 2;

        try
        {
            // A headless environment has no screen to query, so a fixed 98 is used there and also
            // when the toolkit call fails.
            if (!BoolParser.isHeadless())
            {
                screenResolution = Toolkit.getDefaultToolkit().getScreenResolution();
            }
            else
            {
                screenResolution = 98;
            }
        }
        catch (Exception e)
        {
            jiLogManager.handleException(filterName, e);
            screenResolution = 98; // Default set
        }
    }

    /**
     * Forwards completion to the current writer; the bitmap argument is ignored, and nothing
     * happens if no writer exists.
     */
    @Override
    public void conversionComplete(PageBitmap in_bitmap)
    {
        if (outputWriter != null)
        {
            outputWriter.conversionComplete();
        }
    }

    @Override
    public void conversionFailed(PageBitmap in_bitmap, String in_errorMsg)
    {
        if (outputWriter != null)
        {
            outputWriter.conversionFailed();
        }
    }

    @Override
    public boolean isAvailable(String in_filterName)
    {
        return EnvironmentCheck.isFilterAvailable(in_filterName);
    }

    @Override
    public String getErrorMessage()
    {
        return errorMessage;
    }

    @Override
    public boolean acceptsContentType(String in_contentType)
    {
        return FlagUtils.contains(ji.document.DocumentFlags.CONTENT_TYPES, in_contentType);
    }

    @Override
    public int getCapabilities(DocumentModel in_documentModel, int in_requestType)
    {
        // Returns the fixed capability mask 17, whatever document or request type is passed.
        return 17;
    }

    @Override
    public boolean canConvert(String in_contentType)
    {
        return EnvironmentCheck.isContentTypeAvailable(in_contentType);
    }

    /**
     * Binds the request to the source and readies a writer with the input stream, without
     * rendering; the returned bitmap has no size set yet.
     */
    public PageBitmap openMessage(ConversionRequest in_params) throws Exception
    {
        PageBitmap result = initPage(in_params);
        ji.io.DataSource inputDS = messageSource.getInput();
        if (inputDS != null)
        {
            // Keeping the stream open leaves it readable by the writer after other code finishes
            // with it.
            inputDS.setKeepOpen(true);
        }
        createWriter(messageSource, in_params.document);
        outputWriter.setInput(inputDS);
        return result;
    }

    /**
     * The source is built once, then rebound to each request's input, event sink, document and log
     * id; a new bitmap is attached to the request and returned.
     */
    private PageBitmap initPage(ConversionRequest req) throws Exception
    {

        if (messageSource == null) {
            messageSource = createMessageSource(req);
        }

        messageSource.setSource(req.input, req.eventSink);
        messageSource.setDocument(req.document, req.logId);

        // Set the MIME type field for conversion
        PageBitmap page = new PageBitmap();
        page.mimeType = req.mimeType;
        
        // Return the bitmap resulting from conversion
        req.page = page;

        page.pageStyle = false;
        
        // The request's output mime type always comes from the subclass, for both convert and
        // openMessage.
        req.outputMimeType = getOutputMimeType();

        return page;
    }

    @Override
    public synchronized PageBitmap convert(ConversionRequest in_params) throws Exception
    {
        PageBitmap document = initPage(in_params);
        messageSource.reset();

        // Handle change of resolution
        if (in_params.download)
        {
            // Resolution choice: a download with command 6 and the thumbnail flag set uses 200;
            // other downloads use the screen resolution; fit-to-page without a fixed size uses
            // 200; anything else uses targetResolution.
            if (in_params.command == 6
                    && ji.document.DocumentFlags.isSet(filterName, ji.document.DocumentFlags.TF_DOWNLOADTHUMBNAILATDISPLAYRES))
            {
                currentResolution = 200;
            }
            else
            {
                currentResolution = screenResolution;
            }
        }
        else if (fitToPage && !in_params.fixedSize)
        {
            currentResolution = 200;
        }
        else
        {
            currentResolution = targetResolution;
        }

        // bitmap resolution set to target resolution, not current resolution
        document.setXResolution(targetResolution);
        document.setYResolution(targetResolution);

        document.annotationXResolution = targetResolution;
        document.annotationYResolution = targetResolution;

        document.formatName = getFormatName();
        document.outputMimeType = getOutputMimeType();
        document.baseFormatName = document.formatName;
        document.baseMimeType = document.outputMimeType;
        // Determine the resolution change factor
        double scaleFactor = currentResolution / screenResolution * (screenResolution / 72);

        // A fixed value passed through renderPage to the writer's setPage.
        int subpageFlags = 28;

        // The factor above reduces to currentResolution / 72, because screenResolution cancels:
        // 200 dpi gives about 2.78, and a 98 dpi screen gives about 1.36.
        if (jiLogManager.isTrace(30))
        {
            jiLogManager.logText(in_params.logId, getClass().getName() + ".jiFilterMSG():  scaleFactor=" + scaleFactor);
        }
        try
        {
            // Renders only when no writer exists yet or the thumbnail flag is set. Otherwise the
            // writer left by an earlier convert or openMessage supplies the page sizes without a
            // new render.
            if (outputWriter == null
                    || ji.document.DocumentFlags.isSet(filterName,
                    ji.document.DocumentFlags.TF_DOWNLOADTHUMBNAILATDISPLAYRES))
            {
                renderPage(document, pageWidth, pageHeight, subpageFlags,
                        scaleFactor, in_params.document, in_params.eventSink);
            }
            if (displayName != null)
            {
                document.title = displayName;
            }
            else
            {
                document.title = baseName;
            }
            document.pageInfo = in_params.bundle.getPageInfo();
            
            // Sizes are in the writer's units, and the scaled value is truncated; for example, a
            // width of 600 at factor 2.78 gives 1666. If no writer exists here, the exception is
            // handled by the catch below.
            document.pageWidth = outputWriter.getPageWidth(in_params.pageNumber);
            document.setScaledWidth((int) ((double) (document.pageWidth) * scaleFactor));
            document.pageHeight = outputWriter.getPageHeight(in_params.pageNumber);
            document.setScaledHeight((int) ((double) (document.pageHeight) * scaleFactor));
            document.bitsPerPixel = 24;
            document.setPageCount(outputWriter.getPageCount());

            document.pageNumber = in_params.pageNumber;

        }
        catch (Exception e)
        {
            // Clearing the result makes errorMode 2 return null after cleanup.
            document = null;
            if (errorMode == 1)
            {
                jiLogManager.logTraceStackTrace(in_params.logId, e);
            }
            // Cleanup and throw exception
            cleanup(in_params.page);
            // A failure that is not a FilterException is rethrown as a FilterException with a
            // looked-up prefix, but only when the document shows errors. A FilterException, or any
            // error when errors are hidden, is rethrown as is unless errorMode is 2.
            if ((errorMode != 2) && in_params.document.showErrors()
                    && !(e instanceof ji.io.FilterException))
            {
                String errmsg = e.getMessage();
                if (errmsg == null)
                {
                    errmsg = "An unknown error has occurred.";
                }
                String msg = MessageLookup.getMessage(1288, filterName)
                        + ": " + errmsg;
                throw new FilterException(msg);
            }
            if (errorMode != 2)
            {
                throw e; // Pass exception back up chain
            }
        }
        return document;
    }

    @Override
    public int getResolution()
    {
        // targetResolution only ever holds whole numbers, so the cast loses nothing.
        return (int) targetResolution;
    }

    @Override
    public void setResolution(int res)
    {
        targetResolution = res;
    }

    @Override
    public boolean isFitToPage()
    {
        return fitToPage;
    }

    @Override
    public void setFitToPage(boolean fit)
    {
        fitToPage = fit;
    }

    @Override
    public boolean isUnlockRequired()
    {
        return ji.document.DocumentFlags.isSet(filterName, ji.document.DocumentFlags.UNLOCK_FILES);
    }

    /**
     * The writer is released and cleared under the same lock as convert, so a conversion never
     * sees a half-released writer. The source is closed but kept, and initPage rebinds it later.
     */
    @Override
    public void release(PageBitmap in_page, DocumentModel documentModel)
    {
        synchronized (this)
        {
            if (outputWriter != null)
            {
                outputWriter.release(in_page);
                outputWriter = null;
            }
        }

        if (messageSource != null)
        {
            messageSource.close();
        }
    }

    @Override
    public void writeOutput(ConversionRequest req)
            throws Exception
    {
        // outputWriter must already exist here, created by convert or openMessage.
        preparePage(req.page, filterName);

        ji.io.DataSource inp = null;
        try
        {
            // A write failure is logged and the page is cleaned up, but the error is not rethrown.
            // The output is still finished below if the page reports complete.
            outputWriter.write(messageSource.getMimeType(), req.output, req.page, req.eventSink, req.document, req.getOptions());
        }
        catch (Exception e)
        {
            jiLogManager.logTraceStackTrace(req.logId, e);
            cleanup(req.page);
        }
        finally
        {
            if (inp != null)
            {
                inp.cleanup();
                inp = null;
            }
        }
        // The output stream is finished only once the page is complete for baseName.
        if (isComplete(req.page, baseName))
        {
            req.output.finish();
        }
    }


    @Override
    public int[] getPageOrder(ji.io.DataSource in_source, PageBitmap in_bitmap, String in_contentType)
            throws Exception
    {
        // Always returns null for the page order.
        return null;
    }

    @Override
    public DocumentPart[] getAttachments()
            throws Exception
    {
        // The source receives true on every call from this filter.
        return messageSource.getParts(true);
    }

    @Override
    public boolean hasAttachments()
    {
        return messageSource.hasAttachments();
    }

    @Override
    public String getTitle()
    {
        return messageSource.getTitle();
    }

    @Override
    public boolean canExtract()
    {
        // Extraction needs both the filter's configuration flag and the source's own consent.
        return (FlagUtils.contains(ji.document.DocumentFlags.EXTRACT_ATTACHMENTS, filterName)
                && messageSource.canExtract());
    }

    /**
     * Writes the given message part to the stream.
     */
    @Override
    public void extractPart(DocumentPart m, OutputStream out) throws Exception
    {
        messageSource.writePart(m, out);
    }

    @Override
    public boolean isContainer()
    {
        return true;
    }

    @Override
    public String getContentTypes()
    {
        return messageSource.getContentTypes();
    }

    @Override
    public String toString()
    {
        return (this.getClass().getName());
    }

    /**
     * Returns whether the file is password protected and, if so, stores a looked-up message naming
     * the file in errorMessage.
     */
    protected boolean checkPassword(DocumentModel in_documentModel)
    {
        boolean hasPassword = PlatformUtil.isProtected(in_documentModel.getFileName());
        if (hasPassword)
        {
            errorMessage = MessageLookup.getMessage(1781,
                    in_documentModel == null ? "" : in_documentModel.getFileName());
        }
        return hasPassword;
    }

    abstract protected MessageSource createMessageSource(ConversionRequest req) throws Exception;

    abstract protected String getFormatName();

    abstract protected String getOutputMimeType();
    
    /**
     * Skips the work if the page is already complete. Otherwise it ensures a writer, sets page
     * size, flags and scale, renders, and derives displayName; the input is cleaned up in the
     * finally block even when rendering throws.
     */
    private void renderPage(PageBitmap in_document, int in_pageWidth, int in_pageHeight, int in_subpageFlags,
                            double in_scaleFactor, DocumentModel in_documentModel, EventSink in_eventSink)
            throws Exception
    {
        if (isComplete(in_document, filterName))
        {
            return;
        }

        ji.io.DataSource inputDS = null;
        try
        {
            inputDS = messageSource.getInput();
            if (inputDS != null)
            {
                inputDS.setKeepOpen(true);
            }

            // Create a writer if it hasn't already been created
            createWriter(messageSource, in_documentModel);
            // Render the message to be converted to an image
            outputWriter.setPage(in_document, in_pageWidth, in_pageHeight, in_subpageFlags);
            outputWriter.setScale(in_scaleFactor);
            outputWriter.render(inputDS, in_document, in_eventSink);
            if (messageSource != null)
            {
                String displayContentType = messageSource.getDisplayType();
                if (!BoolParser.isBlank(displayContentType))
                {
                    // For example, base name "msg" and display type "text/html" give the title
                    // "msg (text/html)". A blank type clears displayName, so baseName is used
                    // instead.
                    displayName = baseName + " (" + displayContentType + ")";
                }
                else
                {
                    displayName = null;
                }
            }
        }
        finally
        {
            if (inputDS != null)
            {
                inputDS.cleanup();
                inputDS = null;
            }
        }
    }

    @Override
    public String getFilterId()
    {
        return "jiFilterEmail";
    }

    @Override
    public String getDescription(String inputMimeType)
    {
        return "Email " + getTypeName();
    }

    abstract public String getTypeName();
    
    /**
     * Returns true at the first adjustable annotation that intersects the first bitmap. In
     * page-style mode only annotations on in_pageNumber are checked. in_bitmap must hold at least
     * one element.
     */
    public boolean checkAnnotations(Annotation in_annotationCollection, ji.image.PageBitmap[] in_bitmap, 
            boolean in_pageStyleFlag, int in_pageNumber) {
        
        PageBitmap firstBitmap = in_bitmap[0];
        boolean retval = false;

        Enumerator keys = in_annotationCollection.elements();
        while (keys.hasMoreElements()) {
            AnnotationObject in_annotation =
                    (AnnotationObject) in_annotationCollection.get(keys.nextElement());
            if (!in_annotation.isAdjustable()) {
                continue;
            }
            if (in_pageStyleFlag && in_annotation.getPage(-1) != in_pageNumber) {
                continue;
            }
            Dimension rect = in_annotation.getPageSize();
            // Annotations are placed on one tall strip, offset by the height of the earlier pages;
            // page 3 at height 842 gives an offset of 1684. A missing page size gives an offset of
            // 0.
            int bitmapYOffset = rect == null ? 0 : ((in_annotation.getPage(-1) - 1) * rect.height);
            if (AnnotationBounds.intersects(in_annotation, 
                                            firstBitmap, rect, bitmapYOffset)) {
                retval = true;
                break;
            }
        }
        return retval;
    } // end checkAnnotations(Annotation...)   
    

    /**
     * Adjusts the bounds of the annotations on the bitmap when the
     * action is the annotation adjust action.
     */
    public boolean adjustAnnotations(Annotation in_annotationCollection, ji.image.PageBitmap[] in_bitmap, String in_action, 
            String in_annotationPositionOffSet, boolean in_cvtFlags, Object in_annotationContainer, 
            boolean in_pageStyleFlag, int in_pageNumber) {
        
        // Acts only when the action matches the name ActionNames returns for id 17; any other
        // action returns false and leaves every annotation unchanged.
        String probableAAC = ActionNames.get(17, filterName);
        if (!in_action.equals(probableAAC)) {
            return false;
        }
        else {

            PageBitmap firstBitmap = in_bitmap[0];
            boolean retval = false;

            Enumerator keys = in_annotationCollection.elements();
            while (keys.hasMoreElements()) {
                AnnotationObject in_annotation =
                        (AnnotationObject) in_annotationCollection.get(keys.nextElement());
                if (!in_annotation.isAdjustable()) {
                    continue;
                }
                if (in_pageStyleFlag && in_annotation.getPage(-1) != in_pageNumber) {
                    jiLogManager.logAnnotText(filterName,
                                "page<N> - Not adjusting annotations for page " + in_annotation.getPage(-1));
                    // Skip setting boundaries for annotations not on specified page
                    continue;
                }
                Dimension rect = in_annotation.getPageSize();
                // A copy is made so the annotation's own page size is unchanged until setPageSize
                // replaces it below.
                Dimension annotRectCorr = null;
                if (rect != null) {
                    annotRectCorr = new Dimension(rect.width, rect.height);
                }

                // Converts the page number to zero-based, so page 1 gets no offset.
                int absoluteYoffset = in_annotation.getPage(-1) -1; // zero offset page NO

                int bitmapYOffset = 0;
                if (annotRectCorr != null) {
                    bitmapYOffset = (absoluteYoffset * annotRectCorr.height);
                }
                // Offsets are computed as in checkAnnotations, so both methods locate an
                // annotation on the same page strip.
                AnnotationBounds.adjust(in_annotation, firstBitmap, annotRectCorr,
                                                 bitmapYOffset,
                                                 in_cvtFlags, false);
                // The page-size update is bracketed by beginChange and endChange. The recorded
                // page size becomes the first bitmap's display size, so later calls measure
                // offsets against the rendered size.
                in_annotation.beginChange(1);
                
                // Correct size of annotation box
                if (annotRectCorr != null) {
                    annotRectCorr.width = firstBitmap.displayWidth;
                    annotRectCorr.height = firstBitmap.displayHeight;
                    in_annotation.setPageSize(annotRectCorr, 1);
                }
                in_annotation.endChange(1);
                // true once any annotation has been processed, even one without a page size.
                retval = true;
            }
            return retval;
        }
    }

    // Creates the writer that matches the message mime-type
    private void createWriter(MessageSource in_source, DocumentModel in_documentModel) throws Exception
    {
        // Built once per writer lifetime. A mime type starting with text/html gives an HTML writer
        // and one starting with application/rtf gives an RTF writer; a null or any other type
        // throws an Exception, and outputWriter stays null.
        if (outputWriter == null)
        {
            String mimeType = messageSource.getMimeType();
            if (mimeType == null)
            {
                throw new Exception("Missing message mime-type: " + messageSource.getMimeType());
            }
            if (mimeType.startsWith("text/html"))
            {
                outputWriter = new HtmlMessageWriter(in_source, in_documentModel);
            }
            else
            {
                if (!mimeType.startsWith("application/rtf"))
                {
                    throw new Exception("Invalid message mime-type: " + messageSource.getMimeType());
                }
                outputWriter = new RtfMessageWriter(in_source, in_documentModel);
            }
        }
    }
       
} // end class EmailFilter
