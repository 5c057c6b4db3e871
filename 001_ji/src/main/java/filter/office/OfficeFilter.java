/*
 * Adapts Word, PowerPoint and Excel files, in both the 1997-2003 and 2007 formats, to the viewer's
 * filter framework. It detects the stream type, loads a native library and hands rendering to an
 * OfficeDecoder that a subclass creates. readHeader is the entry point: it detects and caches the
 * type, loads the library with retries, gets or reuses the decoder and labels the returned header
 * with format, extension and MIME type. decodePage, activate, close, convertTo and the table
 * accessors all work through the decoder that readHeader stored, so several of them need
 * readHeader to have run first. Rendering options come from an OptionStore that is created on
 * first use and gated by the officeOptions flag.
 */
package filter.office;

import com.sanatech.io.api.StreamDetector;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import ji.annotate.Annotation;
import ji.annotate.AnnotationShape;
import ji.awt.ItemEnumerator;
import ji.document.DocumentFlags;
import ji.document.DocumentModel;
import ji.filter.AnnotatedFilter;
import ji.filter.AnnotationChecker;
import ji.filter.BaseFilter;
import ji.filter.ConfigurableFilter;
import ji.filter.ConversionRequest;
import ji.filter.DecodingFilter;
import ji.filter.ExportableFilter;
import ji.filter.FilterConfig2;
import ji.filter.PersistentFilter;
import ji.filter.Settings;
import ji.filter.StreamerContext;
import ji.image.PageBitmap;
import ji.io.DataSource;
import ji.io.FileOutput;
import ji.io.FilterException;
import ji.io.OptionStore;
import ji.io.StreamSource2;
import ji.io.StreamUtils;
import ji.res.LicenseChecker;
import ji.res.MessageLookup;
import view.util.ContextUtil;
import view.util.EnvironmentCheck;
import view.util.FlagUtils;
import view.util.PlatformUtil;
import view.util.ViewerUtil;
import ji.v1event.EventSink;
import ji.v1event.ProgressEvent;

import startji.logging.jiLogManager;

public abstract class OfficeFilter extends BaseFilter
  implements DecodingFilter, ExportableFilter, ConfigurableFilter, StreamerContext, AnnotatedFilter
{
  /**
   * Static, so once it is set, readHeader returns null in every instance in the process.
   */
  protected static boolean disabled = false;
  /**
   * Static; once set, it changes the flag that every instance passes to
   * LicenseChecker.loadLibrary.
   */
  protected static boolean libraryInstalled = false;
  protected OfficeDecoder decoder = null;
  protected PdfConverter pdfConverter = null;
  private StreamDetector streamDetector = null;
  /**
   * -1 means not yet detected; see detectStreamType.
   */
  private int streamType = -1;
  protected OptionStore settings = null;
  /**
   * Set only by isBlocked and returned by getErrorMessage.
   */
  protected String errorMessage;

  @Override
  public String getFilterName()
  {
    return "Office Filter " + getVersionTag();
  }

  public String getVersionTag()
  {
    return "v1";
  }

  public int getVersionNumber()
  {
    return 1;
  }

  public int getBuildNumber()
  {
    return 447;
  }

  public abstract String getLogPrefix();

  @Override
  public PageBitmap readHeader(ConversionRequest paramConversionRequest)
    throws Exception
  {
    if (disabled) return null;
    PageBitmap header = null;
    ViewerUtil.setAborted(false);
    // Two attempts in all: each pass through the loop uses one, and a successful render or an
    // unrecoverable error sets it to zero to stop.
    int retries = 2;
    int installed = 0;
    int missingClass = 0;
    int rebuilding = 0;
    logMessage("PRO: Office Filter v" + getBuildNumber() + "...");
    // hasError is checked first, so getPageNumber, which reads the decoder, is reached only when a
    // decoder exists.
    if ((hasError()) && (paramConversionRequest.pageNumber == getPageNumber()))
    {
      return buildErrorImage(paramConversionRequest);
    }

    int fileType = detectStreamType(paramConversionRequest.source, paramConversionRequest.document);
    // Type 1 from the detector means the stream is not a recognised Office file, so no header is
    // produced.
    if (fileType == 1)
    {
      logMessage("PRO: Not a valid Office file.");
      return null;
    }
    // A failed attempt may be retried once the decoder library has been rebuilt
    while ((retries > 0) && (!ViewerUtil.isAborted()))
    {
      try
      {
        retries--;
        try
        {
          // A non-empty result means the library could not be loaded
          if (!ViewerUtil.isEmpty(installLibrary(paramConversionRequest.document, paramConversionRequest.eventSink, paramConversionRequest.contextName)))
          {
            // When not disabled, the attempt is spent and the loop tries again; if both attempts
            // fail to load the library, the loop ends with header still null.
            if (!disabled)
              continue;
            return null;
          }
        }
        finally
        {
          // A progress event is fired after every load attempt, whether it succeeded, failed or
          // threw.
          if (paramConversionRequest.eventSink != null)
            paramConversionRequest.eventSink.fireEvent(new ProgressEvent(paramConversionRequest.eventSink, 1, ""));

        }
        // getDecoder reuses the existing decoder on a repeat pass, so only the first successful
        // pass creates one.
        this.decoder = getDecoder(paramConversionRequest.fileName, paramConversionRequest.filePath, paramConversionRequest.eventSink, paramConversionRequest.contextName, paramConversionRequest.document);
        // Rendering uses the resolution from the settings store, or 200 dpi by default.
        header = this.decoder.renderPage(paramConversionRequest, fileType, getResolution());
        if (header == null)
        {
          logMessage("******** No image header returned");
          retries = 0;
          return null;
        }

        // Maps the detector's type code to display name, extension and MIME type; for example,
        // type 2 labels the header as docx. Unknown codes get a localized message as the format
        // name.
        if (fileType == 3)
        {
          header.formatName = "Microsoft Word 1997-2003";
          header.extension = "doc";
          header.mimeType = "application/msword";
        }
        else if (fileType == 2)
        {
          header.formatName = "Microsoft Word 2007";
          header.extension = "docx";
          header.mimeType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        }
        else if (fileType == 5)
        {
          header.formatName = "Microsoft PowerPoint 1997-2003";
          header.extension = "ppt";
          header.mimeType = "application/vnd.ms-powerpoint";
        }
        else if (fileType == 4)
        {
          header.formatName = "Microsoft PowerPoint 2007";
          header.extension = "pptx";
          header.mimeType = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
        }
        else if (fileType == 7)
        {
          header.formatName = "Microsoft Excel 1997-2003";
          header.extension = "xls";
          header.mimeType = "application/vnd.ms-excel";
        }
        else if (fileType == 6)
        {
          header.formatName = "Microsoft Excel 2007";
          header.extension = "xlsx";
          header.mimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        }
        else
        {
          header.formatName = MessageLookup.getMessage(1463, logName);
          logMessage("Invalid file type for Office Filter");
        }
        // Success ends the loop after this pass.
        retries = 0;
        logMessage("Detected format: " + header.formatName);
      }
      catch (NoClassDefFoundError e)
      {
        // A missing class leaves retries as decremented, so the loop makes its remaining attempt.
        if (1 != 0)
          missingClass = 1;
        if (1 != 0)
          rebuilding = 1;
        e.printStackTrace();
        logMessage("******** No Office class!...");
      }
      catch (FilterException e)
      {
        // Filter exceptions propagate to the caller unchanged, with no retry.
        throw e;
      }
      catch (Exception e)
      {
        jiLogManager.handleException(logName, e);
        // Another attempt is made only when the license checker still reports that the library
        // needs installing; any other exception ends the loop.
        if ((LicenseChecker.needsInstall(logName, ViewerUtil.isServerSide(), EnvironmentCheck.getLibraryPath(logName))) && (
          (1 != 0) || (1 != 0)))
        {
          rebuilding = 1;
          logMessage("******** Rebuilding Office decoder...");
          continue;
        }
        else
        {
          retries = 0;
        }

      }
      finally
      {
        // Runs after every pass, including those that return early.
        if ((header != null) && (header.getHeight() == 0) && (header.getWidth() == 0))
          logMessage("*** Header height and width are zero");
        logMessage("PRO: Office loaded temp version header.");
      }

    }

    // After the loop, the header is swapped for an error image if the decoder flagged this page.
    if ((hasError()) && (paramConversionRequest.pageNumber == getPageNumber()))
    {
      header = buildErrorImage(paramConversionRequest);
    }
    return header;
  }

  protected void logMessage(String message)
  {
    // Writes only when trace category 30 or 34 is enabled; each line carries the subclass's
    // prefix.
    if ((jiLogManager.isTrace(30)) || (jiLogManager.isTrace(34)))
      jiLogManager.logText(logName, getLogPrefix() + message);
  }

  @Override
  public int[] getPageOffsets(DataSource source, PageBitmap page, String mimeType)
    throws Exception
  {
    return null;
  }

  @Override
  public void decodePage(ConversionRequest request)
    throws Exception
  {
    String fileName = request.fileName;
    String filePath = request.filePath;
    // Error pages are rendered here only on the client side; on the server the request still goes
    // to the decoder.
    if ((!ViewerUtil.isServerSide()) && (hasError()) && (request.pageNumber == getPageNumber()))
    {
      renderErrorPage(request);
    }
    else
    {
      if (request.info != null)
      {
        String infoName = request.info.name;
        String infoType = request.info.type;
      }
      // With no decoder, as when readHeader has not produced one, the call does nothing.
      if (this.decoder != null)
      {
        this.decoder.decodePage(request);
      }
    }
  }

  @Override
  public boolean isMultiPage()
  {
    return true;
  }

  @Override
  public void activate(PageBitmap page)
  {
    try
    {
      // Only pages with a non-empty cache key toggle the decoder; exceptions are printed and
      // swallowed, so activation does not throw.
      if ((page != null) && (!ViewerUtil.isEmpty(page.cacheKey)) && (this.decoder != null))
      {
        this.decoder.setActive(true);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  @Override
  public void deactivate(PageBitmap page, String context)
  {
    try
    {
      if ((page != null) && (!ViewerUtil.isEmpty(page.cacheKey)) && (this.decoder != null))
      {
        this.decoder.setActive(false);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  @Override
  public abstract boolean supportsFormat(String format);

  @Override
  public abstract boolean supportsMimeType(String mimeType);

  @Override
  public boolean isLoaded(PageBitmap page, String context)
  {
    if (this.decoder != null)
    {
      return this.decoder.isLoaded();
    }
    return false;
  }

  @Override
  public abstract String getMimeType(String format);

  @Override
  public String getShortName()
  {
    return "Office";
  }

  @Override
  public void close(PageBitmap page, DocumentModel document)
  {
    // The page's cache key takes precedence over the document's; the document is read first, so it
    // must not be null even when a page is given.
    Object cacheKey = document.getCacheKey();
    if (page != null)
      cacheKey = page.cacheKey;
    // Persistent filters keep their decoder across close; others release the page, dispose the
    // decoder and drop it, so the next readHeader builds a new one.
    if ((cacheKey != null) && (!ViewerUtil.isEmpty(cacheKey.toString())) && (this.decoder != null) && (!(this instanceof PersistentFilter)))
    {
      this.decoder.release(page);
      this.decoder.dispose();
      this.decoder = null;
    }
  }

  protected String installLibrary(DocumentModel paramDocumentModel, EventSink paramEventSink, String paramString)
    throws Exception
  {
    // Download happens only when the license checker says the library is missing; an aborted
    // download returns a non-empty marker, which readHeader treats as a failed attempt.
    if (LicenseChecker.needsInstall(paramString, ViewerUtil.isServerSide(), EnvironmentCheck.getLibraryPath(paramString)))
    {
      logMessage("About to install MS Office Library.");
      ContextUtil.downloadLibrary(false, paramDocumentModel, paramString, paramEventSink);
      if (ViewerUtil.isAborted())
      {
        logMessage("User aborted download");
        return "Aborted";
      }
    }
    String str = LicenseChecker.loadLibrary("galranix5.office.jiv2", ContextUtil.getLoader(), ViewerUtil.isServerSide(), ViewerUtil.getBuildId(), paramDocumentModel.getBaseUrl(), !libraryInstalled, paramString, MessageLookup.getMessage(1721, paramString));
    // The message is logged and handed back to readHeader; libraryInstalled is set at this point,
    // so later calls pass false as the !libraryInstalled argument.
    if (str != null)
    {
      jiLogManager.logText(paramString, str);
      libraryInstalled = true;
      return str;
    }
    // null tells readHeader the library is ready.
    return null;
  }

  @Override
  public abstract int identify(DataSource data, String fileName, String filePath, DocumentModel document, boolean strict, String contextName, String extension, EventSink sink, boolean quick);

  protected boolean isBlocked(DocumentModel document)
  {
    // A restricted file records a localized message for getErrorMessage.
    boolean restricted = PlatformUtil.isRestricted(document.getFileName());
    if (restricted)
      this.errorMessage = MessageLookup.getMessage(1781, document == null ? "" : document.getFileName());
    return restricted;
  }

  @Override
  public String getErrorMessage()
  {
    return this.errorMessage;
  }

  // The detected type is cached for the lifetime of the filter
  protected int detectStreamType(DataSource source, DocumentModel document)
    throws Exception
  {
    if (this.streamDetector == null) this.streamDetector = new StreamDetector();
    // The source is read only on the first call; later calls return the cached code even when
    // given a different source.
    if (this.streamType == -1)
    {
      this.streamType = this.streamDetector.getStreamType(new StreamSource2(source));
    }

    return this.streamType;
  }

  protected OfficeDecoder getDecoder(String fileName, String filePath, EventSink sink, String contextName, DocumentModel document)
    throws Exception
  {
    OfficeDecoder result = null;
    // The new decoder is not stored here; readHeader assigns the result to this.decoder.
    if (this.decoder == null)
    {
      logMessage("Creating new decoder for " + fileName);
      result = createDecoder(createDecodeOptions(document), document);
    }
    else
    {
      logMessage("Using existing decoder for " + fileName);
      result = this.decoder;
    }
    return result;
  }

  protected abstract OfficeDecoder createDecoder(FilterConfig2 options, DocumentModel document)
    throws Exception;

  protected FilterConfig2 createDecodeOptions(DocumentModel document)
  {
    // The options carry the context name, the document, whether trace 30 is on, and the log
    // prefix.
    return new ji.decode.DecodeOptions(false, logName, document, jiLogManager.isTrace(30), getLogPrefix());
  }

  @Override
  public boolean isSmoothing()
  {
    // Without the officeOptions flag, or when the store could not be created, the viewer-wide
    // default is used.
    if (FlagUtils.isEnabled(DocumentFlags.officeOptions, logName))
    {
      ensureSettings(logName);
      if (this.settings != null) {
        return this.settings.getSmoothing(ViewerUtil.defaultSmoothing);
      }
    }
    return ViewerUtil.defaultSmoothing;
  }

  @Override
  public int getResolution()
  {
    // Same gating as isSmoothing; 200 dpi is the fallback both here and as the store's default.
    if (FlagUtils.isEnabled(DocumentFlags.officeOptions, logName))
    {
      ensureSettings(logName);
      if (this.settings != null) {
        return this.settings.getResolution(200);
      }
    }
    return 200;
  }

  @Override
  public void setSmoothing(boolean on)
  {
    // Silently ignored when the officeOptions flag is off or no store exists.
    if (FlagUtils.isEnabled(DocumentFlags.officeOptions, logName))
    {
      ensureSettings(logName);
      if (this.settings != null)
        this.settings.setSmoothing(on);
    }
  }

  @Override
  public void setResolution(int dpi)
  {
    if (FlagUtils.isEnabled(DocumentFlags.officeOptions, logName))
    {
      ensureSettings(logName);
      if (this.settings != null)
        this.settings.setResolution(dpi);
    }
  }

  @Override
  public boolean hasOptions()
  {
    return FlagUtils.isEnabled(DocumentFlags.officeOptions, logName);
  }

  protected final void ensureSettings(String context)
  {
    try
    {
      // Creation failures are swallowed, leaving settings null; every caller in this class checks
      // for null before use.
      if (this.settings == null)
        this.settings = new OptionStore(context);
    }
    catch (Exception e)
    {
    }
  }

  /**
   * May still return null when the store could not be created.
   */
  public OptionStore getSettings()
  {
    if (this.settings == null)
      ensureSettings(logName);
    return this.settings;
  }

  public int getHeight()
  {
    if (this.decoder != null)
    {
      return this.decoder.getHeight();
    }
    return 0;
  }

  public boolean isDecoderReady()
  {
    // Reports true when there is no decoder, unlike isLoaded, which reports false in that case.
    if (this.decoder != null)
    {
      return this.decoder.isReady();
    }
    return true;
  }

  public void convertTo(String fileName, int pageNumber, String targetType, boolean cached)
    throws IOException
  {
    // Only the exact, case-sensitive name "pdf" is accepted; anything else raises an IOException.
    if (targetType.equals("pdf"))
    {
      saveAsPdf(fileName, pageNumber, cached);
    }
    else
    {
      throw new IOException("Invalid target conversion type for file");
    }
  }

  private void saveAsPdf(String fileName, int pageNumber, boolean cached)
    throws IOException
  {
    logMessage("Converting file to PDF");
    DataSource dataSource = null;
    // Conversion depends on the decoder and renderer left by readHeader.
    if (this.decoder == null)
      throw new IOException("Decoder not set, unable to save file");
    OfficeRenderer renderer = this.decoder.getRenderer();
    if (renderer == null)
      throw new IOException("Renderer not set, unable to save file");
    // The converter is built once, from the renderer's document and page layout at that time, and
    // reused on every later call.
    if (this.pdfConverter == null)
    {
      try
      {
        this.pdfConverter = new PdfConverter(logName, renderer, renderer.document, renderer.pageLayout);
      }
      catch (Exception e)
      {
        throw new IOException("Unable to save create PDFConverter");
      }
    }
    FileOutput output = null;
    try
    {
      try
      {
        dataSource = new DataSource(fileName, true, false, 0, false, false, logName, false, cached, false);
        output = new FileOutput(dataSource);
      }
      catch (Exception e)
      {
        jiLogManager.handleException(logName, e);
        throw new IOException("File conversion failed - Unable to create file ");
      }
      try
      {
        // A -1 result raises an IOException, which the catch below rewraps as a save failure.
        if (this.pdfConverter.convertPage(output, pageNumber) == -1)
        {
          throw new IOException("File conversion failed");
        }
        // The failed page is replaced by a PDF holding the error message
        if ((this.decoder.hasError()) && (pageNumber == this.decoder.getErrorPage()))
        {
          logMessage("Generating error for page " + pageNumber);
          // Any earlier output at this path is closed and deleted before the error PDF is written to it.
          StreamUtils.closeQuietly(output);
          if (DataSource.exists(fileName, logName))
            new File(fileName).delete();
          dataSource = new DataSource(fileName, true, false, 0, false, false, logName, false, cached, false);
          output = new FileOutput(dataSource);
          String message = MessageLookup.getMessage(getErrorCode(), logName);
          this.pdfConverter.writeError(output, message);
        }
      }
      catch (Exception e)
      {
        jiLogManager.handleException(logName, e);
        throw new IOException("File conversion failed - save failed");
      }
    }
    finally
    {
      // Closes whichever output is current, including the replacement opened for an error page.
      StreamUtils.closeQuietly(output);
    }
  }

  @Override
  public boolean canConvert()
  {
    return true;
  }

  public String getFullVersion()
  {
    return "v" + getVersionNumber();
  }

  public String getDescription()
  {
    return Settings.getString(17, logName);
  }

  public String getFormatVersion()
  {
    return "v1";
  }

  /**
   * Returns true at the first visible shape that intersects its page bitmap, or whose page lies
   * beyond the array. When pageOnly is set, only shapes on page pageNumber count.
   */
  public boolean hasAnnotation(Annotation annotation, PageBitmap[] pages, boolean pageOnly, int pageNumber)
  {
    boolean hit = false;
    ItemEnumerator keys = annotation.keys();
    while (keys.hasMore())
    {
      AnnotationShape shape = (AnnotationShape)annotation.get(keys.next());
      // Hidden shapes are skipped, and so are shapes on other pages when pageOnly is set.
      if ((shape.isVisible()) && ((!pageOnly) || (shape.getPage(-1) == pageNumber)))
      {
        int lastPage = 0;
        int page = shape.getPage(-1);
        // Pages below 1 cannot index the array and are skipped.
        if (page < 1)
          continue;
        PageBitmap pageBitmap = null;
        // Example: with three bitmaps, a shape on page 2 is tested against pages[1], while a shape
        // on page 5 uses pages[2] and counts as a hit without any intersection test; the array
        // must be non-empty for that branch.
        if (page <= pages.length)
        {
          pageBitmap = pages[(page - 1)];
        }
        else
        {
          pageBitmap = pages[(pages.length - 1)];
          lastPage = pageBitmap.pageNumber;
          hit = true;
        }
        if (!hit)
          hit = AnnotationChecker.intersects(shape, pageBitmap, shape.getBounds(), 0);
        if (hit)
          return hit;
      }
    }
    return false;
  }

  /**
   * This accessor and those after it expect readHeader to have created a decoder.
   */
  public Hashtable getPageTable()
  {
    return this.decoder.getPageTable();
  }

  public Hashtable getObjectTable()
  {
    return this.decoder.getObjectTable();
  }

  public Hashtable getResourceTable()
  {
    return this.decoder.getResourceTable();
  }

  public boolean isPageValid(int page)
  {
    return this.decoder.isPageValid(page);
  }

  public void setPageIndex(int page)
  {
    this.decoder.setPageIndex(page);
  }

  @Override
  public int getErrorCode()
  {
    return this.decoder.getErrorCode();
  }

  @Override
  public boolean hasError()
  {
    if (this.decoder == null)
      return false;
    return this.decoder.hasError();
  }

  /**
   * Within this class it is called only after hasError returned true.
   */
  public int getPageNumber()
  {
    return this.decoder.getErrorPage();
  }

  protected abstract int getDecoderType();
}
