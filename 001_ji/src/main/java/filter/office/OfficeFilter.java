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

/**
 * Base for the Office format filters. Subclasses supply the log prefix, format and MIME checks,
 * identification and the decoder itself. The decoder is created lazily by readHeader and is shared
 * by later header, page, export and close calls.
 */
public abstract class OfficeFilter extends BaseFilter
  implements DecodingFilter, ExportableFilter, ConfigurableFilter, StreamerContext, AnnotatedFilter
{
  /**
   * Static, so it is shared by every instance: once set, readHeader returns null for every file.
   */
  protected static boolean disabled = false;
  protected static boolean libraryInstalled = false;
  protected OfficeDecoder decoder = null;
  protected PdfConverter pdfConverter = null;
  private StreamDetector streamDetector = null;
  private int streamType = -1;
  protected OptionStore settings = null;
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
    PageBitmap localPageBitmap = null;
    // Clears an abort left from an earlier request, since both the retry loop and installLibrary
    // stop on the abort flag.
    ViewerUtil.setAborted(false);
    int retries = 2;
    int installed = 0;
    int missingClass = 0;
    int rebuilding = 0;
    logMessage("PRO: Office Filter v" + getBuildNumber() + "...");
    // hasError must be tested first: getPageNumber reads the decoder without a null check, and
    // hasError is false when there is no decoder.
    if ((hasError()) && (paramConversionRequest.pageNumber == getPageNumber()))
    {
      return buildErrorImage(paramConversionRequest);
    }

    // The detected type is cached, and code 1 is treated as not an Office file.
    int fileType = detectStreamType(paramConversionRequest.source, paramConversionRequest.document);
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
        // Every pass uses up one attempt, including passes ended by continue, so there are at most
        // two.
        retries--;
        try
        {
          // A non-empty result means the library could not be loaded
          if (!ViewerUtil.isEmpty(installLibrary(paramConversionRequest.document, paramConversionRequest.eventSink, paramConversionRequest.contextName)))
          {
            // A failed load is retried while attempts remain, unless the filter has been disabled.
            if (!disabled)
              continue;
            return null;
          }
        }
        finally
        {
          // The progress event fires whether the install succeeded, failed or went on to the next
          // pass.
          if (paramConversionRequest.eventSink != null)
            paramConversionRequest.eventSink.fireEvent(new ProgressEvent(paramConversionRequest.eventSink, 1, ""));

        }
        // getDecoder does not store the decoder; this assignment keeps a new one for decodePage,
        // export and close.
        this.decoder = getDecoder(paramConversionRequest.fileName, paramConversionRequest.filePath, paramConversionRequest.eventSink, paramConversionRequest.contextName, paramConversionRequest.document);
        localPageBitmap = this.decoder.renderPage(paramConversionRequest, fileType, getResolution());
        if (localPageBitmap == null)
        {
          logMessage("******** No image header returned");
          retries = 0;
          return null;
        }

        // Maps the detected type to a format name, extension and MIME type. Any other code gets a
        // localized name from message 1463, and the bitmap is still returned.
        if (fileType == 3)
        {
          localPageBitmap.formatName = "Microsoft Word 1997-2003";
          localPageBitmap.extension = "doc";
          localPageBitmap.mimeType = "application/msword";
        }
        else if (fileType == 2)
        {
          localPageBitmap.formatName = "Microsoft Word 2007";
          localPageBitmap.extension = "docx";
          localPageBitmap.mimeType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        }
        else if (fileType == 5)
        {
          localPageBitmap.formatName = "Microsoft PowerPoint 1997-2003";
          localPageBitmap.extension = "ppt";
          localPageBitmap.mimeType = "application/vnd.ms-powerpoint";
        }
        else if (fileType == 4)
        {
          localPageBitmap.formatName = "Microsoft PowerPoint 2007";
          localPageBitmap.extension = "pptx";
          localPageBitmap.mimeType = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
        }
        else if (fileType == 7)
        {
          localPageBitmap.formatName = "Microsoft Excel 1997-2003";
          localPageBitmap.extension = "xls";
          localPageBitmap.mimeType = "application/vnd.ms-excel";
        }
        else if (fileType == 6)
        {
          localPageBitmap.formatName = "Microsoft Excel 2007";
          localPageBitmap.extension = "xlsx";
          localPageBitmap.mimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        }
        else
        {
          localPageBitmap.formatName = MessageLookup.getMessage(1463, logName);
          logMessage("Invalid file type for Office Filter");
        }
        // Success ends the loop.
        retries = 0;
        logMessage("Detected format: " + localPageBitmap.formatName);
      }
      catch (NoClassDefFoundError localNoClassDefFoundError)
      {
        // A missing class counts as a failed attempt, and the loop retries while attempts remain.
        if (1 != 0)
          missingClass = 1;
        if (1 != 0)
          rebuilding = 1;
        localNoClassDefFoundError.printStackTrace();
        logMessage("******** No Office class!...");
      }
      catch (FilterException localFilterException)
      {
        // Filter errors propagate at once, without a retry.
        throw localFilterException;
      }
      catch (Exception localException)
      {
        jiLogManager.handleException(logName, localException);
        // Retries only while the library still needs installing; any other failure ends the loop.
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
        // Runs on every pass, including passes left by continue or return.
        if ((localPageBitmap != null) && (localPageBitmap.getHeight() == 0) && (localPageBitmap.getWidth() == 0))
          logMessage("*** Header height and width are zero");
        logMessage("PRO: Office loaded temp version header.");
      }

    }

    // Checked again because this attempt may have recorded an error on the requested page.
    if ((hasError()) && (paramConversionRequest.pageNumber == getPageNumber()))
    {
      localPageBitmap = buildErrorImage(paramConversionRequest);
    }
    // Null when every attempt failed or the user aborted.
    return localPageBitmap;
  }

  protected void logMessage(String paramString)
  {
    // Writes only when trace level 30 or 34 is enabled.
    if ((jiLogManager.isTrace(30)) || (jiLogManager.isTrace(34)))
      jiLogManager.logText(logName, getLogPrefix() + paramString);
  }

  @Override
  public int[] getPageOffsets(DataSource paramDataSource, PageBitmap paramPageBitmap, String paramString)
    throws Exception
  {
    return null;
  }

  @Override
  public void decodePage(ConversionRequest paramConversionRequest)
    throws Exception
  {
    String localFileName = paramConversionRequest.fileName;
    String localFilePath = paramConversionRequest.filePath;
    // On the client, the error page is replaced by an error rendering. On the server, it always
    // goes to the decoder. With no decoder, nothing is drawn.
    if ((!ViewerUtil.isServerSide()) && (hasError()) && (paramConversionRequest.pageNumber == getPageNumber()))
    {
      renderErrorPage(paramConversionRequest);
    }
    else
    {
      if (paramConversionRequest.info != null)
      {
        String localInfoName = paramConversionRequest.info.name;
        String localInfoType = paramConversionRequest.info.type;
      }
      if (this.decoder != null)
      {
        this.decoder.decodePage(paramConversionRequest);
      }
    }
  }

  @Override
  public boolean isMultiPage()
  {
    return true;
  }

  @Override
  public void activate(PageBitmap paramPageBitmap)
  {
    try
    {
      // Only bitmaps with a cache key toggle the decoder. Failures are printed, not thrown.
      if ((paramPageBitmap != null) && (!ViewerUtil.isEmpty(paramPageBitmap.cacheKey)) && (this.decoder != null))
      {
        this.decoder.setActive(true);
      }
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }

  @Override
  public void deactivate(PageBitmap paramPageBitmap, String paramString)
  {
    try
    {
      if ((paramPageBitmap != null) && (!ViewerUtil.isEmpty(paramPageBitmap.cacheKey)) && (this.decoder != null))
      {
        this.decoder.setActive(false);
      }
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }

  @Override
  public abstract boolean supportsFormat(String paramString);

  @Override
  public abstract boolean supportsMimeType(String paramString);

  @Override
  public boolean isLoaded(PageBitmap paramPageBitmap, String paramString)
  {
    if (this.decoder != null)
    {
      return this.decoder.isLoaded();
    }
    return false;
  }

  @Override
  public abstract String getMimeType(String paramString);

  @Override
  public String getShortName()
  {
    return "Office";
  }

  @Override
  public void close(PageBitmap paramPageBitmap, DocumentModel paramDocumentModel)
  {
    // The bitmap's cache key takes precedence. The document model is read first, so it must not be
    // null.
    Object localObject = paramDocumentModel.getCacheKey();
    if (paramPageBitmap != null)
      localObject = paramPageBitmap.cacheKey;
    // PersistentFilter subclasses keep their decoder; the others dispose it, so the next
    // readHeader creates a new one.
    if ((localObject != null) && (!ViewerUtil.isEmpty(localObject.toString())) && (this.decoder != null) && (!(this instanceof PersistentFilter)))
    {
      this.decoder.release(paramPageBitmap);
      this.decoder.dispose();
      this.decoder = null;
    }
  }

  protected String installLibrary(DocumentModel paramDocumentModel, EventSink paramEventSink, String paramString)
    throws Exception
  {
    // Downloads only when needed. An abort during the download is reported as "Aborted".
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
    // Null from loadLibrary means the library loaded. Any other string is logged and returned as
    // the failure. libraryInstalled is static, and once it is set, later loads pass false for that
    // argument.
    String str = LicenseChecker.loadLibrary("galranix5.office.jiv2", ContextUtil.getLoader(), ViewerUtil.isServerSide(), ViewerUtil.getBuildId(), paramDocumentModel.getBaseUrl(), !libraryInstalled, paramString, MessageLookup.getMessage(1721, paramString));
    if (str != null)
    {
      jiLogManager.logText(paramString, str);
      libraryInstalled = true;
      return str;
    }
    return null;
  }

  @Override
  public abstract int identify(DataSource paramDataSource, String paramFileName, String paramFilePath, DocumentModel paramDocumentModel, boolean paramStrict, String paramContextName, String paramExtension, EventSink paramEventSink, boolean paramQuick);

  protected boolean isBlocked(DocumentModel paramDocumentModel)
  {
    boolean bool = PlatformUtil.isRestricted(paramDocumentModel.getFileName());
    // errorMessage changes only when the file is restricted; otherwise the earlier value remains.
    if (bool)
      this.errorMessage = MessageLookup.getMessage(1781, paramDocumentModel == null ? "" : paramDocumentModel.getFileName());
    return bool;
  }

  @Override
  public String getErrorMessage()
  {
    return this.errorMessage;
  }

  // The detected type is cached for the lifetime of the filter
  protected int detectStreamType(DataSource paramDataSource, DocumentModel paramDocumentModel)
    throws Exception
  {
    if (this.streamDetector == null) this.streamDetector = new StreamDetector();
    // -1 means not yet detected. Later calls ignore their data source and return the first result.
    if (this.streamType == -1)
    {
      StreamSource2 localStreamSource2 = new StreamSource2(paramDataSource);
      this.streamType = this.streamDetector.getStreamType(localStreamSource2);
    }

    return this.streamType;
  }

  protected OfficeDecoder getDecoder(String paramFileName, String paramFilePath, EventSink paramEventSink, String paramContextName, DocumentModel paramDocumentModel)
    throws Exception
  {
    OfficeDecoder localOfficeDecoder = null;
    // Decode options are built only when a new decoder is needed.
    if (this.decoder == null)
    {
      logMessage("Creating new decoder for " + paramFileName);
      localOfficeDecoder = createDecoder(createDecodeOptions(paramDocumentModel), paramDocumentModel);
    }
    else
    {
      logMessage("Using existing decoder for " + paramFileName);
      localOfficeDecoder = this.decoder;
    }
    return localOfficeDecoder;
  }

  protected abstract OfficeDecoder createDecoder(FilterConfig2 paramFilterConfig2, DocumentModel paramDocumentModel)
    throws Exception;

  protected FilterConfig2 createDecodeOptions(DocumentModel paramDocumentModel)
  {
    return new ji.decode.DecodeOptions(false, logName, paramDocumentModel, jiLogManager.isTrace(30), getLogPrefix());
  }

  @Override
  public boolean isSmoothing()
  {
    // The option store is consulted only when the officeOptions flag is on. Otherwise, or when the
    // store cannot be created, the default applies.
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
    if (FlagUtils.isEnabled(DocumentFlags.officeOptions, logName))
    {
      ensureSettings(logName);
      if (this.settings != null) {
        // 200 is both the store's default and the fallback below.
        return this.settings.getResolution(200);
      }
    }
    return 200;
  }

  @Override
  public void setSmoothing(boolean paramBoolean)
  {
    // Without the officeOptions flag the value is dropped.
    if (FlagUtils.isEnabled(DocumentFlags.officeOptions, logName))
    {
      ensureSettings(logName);
      if (this.settings != null)
        this.settings.setSmoothing(paramBoolean);
    }
  }

  @Override
  public void setResolution(int paramInt)
  {
    if (FlagUtils.isEnabled(DocumentFlags.officeOptions, logName))
    {
      ensureSettings(logName);
      if (this.settings != null)
        this.settings.setResolution(paramInt);
    }
  }

  @Override
  public boolean hasOptions()
  {
    return FlagUtils.isEnabled(DocumentFlags.officeOptions, logName);
  }

  protected final void ensureSettings(String paramString)
  {
    try
    {
      // A failed construction leaves settings null, so readers use defaults and the next call
      // tries again.
      if (this.settings == null)
        this.settings = new OptionStore(paramString);
    }
    catch (Exception localException)
    {
    }
  }

  public OptionStore getSettings()
  {
    if (this.settings == null)
      ensureSettings(logName);
    return this.settings;
  }

  public int getHeight()
  {
    // Zero when no decoder exists.
    if (this.decoder != null)
    {
      return this.decoder.getHeight();
    }
    return 0;
  }

  public boolean isDecoderReady()
  {
    // True when no decoder exists.
    if (this.decoder != null)
    {
      return this.decoder.isReady();
    }
    return true;
  }

  public void convertTo(String paramFileName, int paramInt, String paramTargetType, boolean paramBoolean)
    throws IOException
  {
    // Only "pdf" is accepted, matched case-sensitively. A null target throws NullPointerException.
    if (paramTargetType.equals("pdf"))
    {
      saveAsPdf(paramFileName, paramInt, paramBoolean);
    }
    else
    {
      throw new IOException("Invalid target conversion type for file");
    }
  }

  private void saveAsPdf(String paramString, int paramInt, boolean paramBoolean)
    throws IOException
  {
    logMessage("Converting file to PDF");
    DataSource localDataSource = null;
    if (this.decoder == null)
      throw new IOException("Decoder not set, unable to save file");
    OfficeRenderer localOfficeRenderer = this.decoder.getRenderer();
    if (localOfficeRenderer == null)
      throw new IOException("Renderer not set, unable to save file");
    // Created once, bound to the renderer of the decoder present at that time, and reused for
    // later pages.
    if (this.pdfConverter == null)
    {
      try
      {
        this.pdfConverter = new PdfConverter(logName, localOfficeRenderer, localOfficeRenderer.document, localOfficeRenderer.pageLayout);
      }
      catch (Exception localException)
      {
        throw new IOException("Unable to save create PDFConverter");
      }
    }
    FileOutput localFileOutput = null;
    try
    {
      try
      {
        localDataSource = new DataSource(paramString, true, false, 0, false, false, logName, false, paramBoolean, false);
        localFileOutput = new FileOutput(localDataSource);
      }
      catch (Exception localException)
      {
        jiLogManager.handleException(logName, localException);
        throw new IOException("File conversion failed - Unable to create file ");
      }
      try
      {
        // -1 means the page failed. This IOException is caught below and rethrown with the "save
        // failed" message.
        if (this.pdfConverter.convertPage(localFileOutput, paramInt) == -1)
        {
          throw new IOException("File conversion failed");
        }
        // The failed page is replaced by a PDF holding the error message
        if ((this.decoder.hasError()) && (paramInt == this.decoder.getErrorPage()))
        {
          logMessage("Generating error for page " + paramInt);
          // Any earlier output at this path is closed and deleted before the error PDF is written to it.
          StreamUtils.closeQuietly(localFileOutput);
          if (DataSource.exists(paramString, logName))
            new File(paramString).delete();
          localDataSource = new DataSource(paramString, true, false, 0, false, false, logName, false, paramBoolean, false);
          localFileOutput = new FileOutput(localDataSource);
          String str = MessageLookup.getMessage(getErrorCode(), logName);
          this.pdfConverter.writeError(localFileOutput, str);
        }
      }
      catch (Exception localException)
      {
        jiLogManager.handleException(logName, localException);
        throw new IOException("File conversion failed - save failed");
      }
    }
    finally
    {
      StreamUtils.closeQuietly(localFileOutput);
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
   * beyond the array. When paramBoolean is set, only shapes on page paramInt count.
   */
  public boolean hasAnnotation(Annotation paramAnnotation, PageBitmap[] paramArrayOfPageBitmap, boolean paramBoolean, int paramInt)
  {
    boolean bool = false;
    ItemEnumerator localKeys = paramAnnotation.keys();
    while (localKeys.hasMore())
    {
      AnnotationShape localShape = (AnnotationShape)paramAnnotation.get(localKeys.next());
      if ((localShape.isVisible()) && ((!paramBoolean) || (localShape.getPage(-1) == paramInt)))
      {
        int lastPage = 0;
        int page = localShape.getPage(-1);
        if (page < 1)
          continue;
        PageBitmap localPageBitmap = null;
        // Shape pages are 1-based: page 3 reads element 2.
        if (page <= paramArrayOfPageBitmap.length)
        {
          localPageBitmap = paramArrayOfPageBitmap[(page - 1)];
        }
        else
        {
          // A page past the end counts as a hit, with no intersection test.
          localPageBitmap = paramArrayOfPageBitmap[(paramArrayOfPageBitmap.length - 1)];
          lastPage = localPageBitmap.pageNumber;
          bool = true;
        }
        if (!bool)
          bool = AnnotationChecker.intersects(localShape, localPageBitmap, localShape.getBounds(), 0);
        if (bool)
          return bool;
      }
    }
    return false;
  }

  /**
   * These accessors read the decoder directly, so one must exist.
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

  public boolean isPageValid(int paramInt)
  {
    return this.decoder.isPageValid(paramInt);
  }

  public void setPageIndex(int paramInt)
  {
    this.decoder.setPageIndex(paramInt);
  }

  @Override
  public int getErrorCode()
  {
    return this.decoder.getErrorCode();
  }

  /**
   * False when there is no decoder, which makes it the guard for getPageNumber and getErrorCode.
   */
  @Override
  public boolean hasError()
  {
    if (this.decoder == null)
      return false;
    return this.decoder.hasError();
  }

  /**
   * Returns the decoder's error page, not the current page.
   */
  public int getPageNumber()
  {
    return this.decoder.getErrorPage();
  }

  protected abstract int getDecoderType();
}
