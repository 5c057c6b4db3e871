/*
 * Burns annotations onto server-side images and merges files into one output file, using a
 * BaseToolkit document owned by each instance. Construction runs initialise, which resolves the
 * working and resource paths, builds the toolkit and sets licenseOK from the general and burn
 * licence checks. The burn entry points then run verifyResources, return null when licenseOK is
 * false, parse the annotation XML in parseAnnotations, open files through openPages and call
 * burnImage, which hands rendering and saving to the toolkit. Progress builds up in the shared
 * progress field through advanceProgress and goes to the listener through BurnListenerAdapter.
 * Error text is kept per instance and in a static field, and parentId keys this instance in the
 * logging, flag and message services.
 */
package ji.server.burner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import ji.annotate.Annotation;
import ji.annotate.AnnotationItem;
import ji.burn.jiBurnFailedException;
import ji.burn.jiBurnPageMergeFailedException;
import ji.burn.jiBurnerEvent;
import ji.burn.jiBurnerListener;
import ji.conversation.control.ControlException;
import ji.document.DocumentFlags;
import ji.document.settings.PropertyAccessor;
import ji.filter.output.ImageWriterRegistry;
import ji.filter.output.jiImageSaveFailedException;
import ji.filter.output.jiUnknownImageWriterException;
import ji.image.ImageProcessor;
import ji.image.PageBitmap;
import ji.io.LicenseSession;
import ji.logging.jiLogger;
import ji.res.Localization;
import ji.res.LocalizationFactory;
import ji.res.LocalizationLoader;
import ji.res.MessageLookup;
import ji.server.ServerControl;
import ji.server.util.InitException;
import ji.server.util.MessageCollector;
import ji.server.util.ResourceBootstrap;
import ji.server.util.ServerPaths;
import ji.server.util.ServerSupport;
import ji.server.util.UrlCodec;
import view.toolkit.BaseToolkit;
import view.util.ArrayFormatter;
import view.util.BoolParser;
import view.util.BurnParameters;
import view.util.EnvironmentCheck;
import view.util.FlagUtils;
import view.util.ResourcePathHolder;
import ji.v1event.EventSink;
import ji.v1event.ProgressEvent;
import ji.v1event.ProgressEventListener;
import ji.v1event.ProgressUpdateEvent;
import ji.v1event.ViewEvent;

import startji.logging.jiLogManager;
import startji.logging.jiLogWriter;
import startji.logging.jiLoggingLogger;
import startji.util.FileNames;
import startji.util.ProgressListener;
import startji.util.StringUtils;

public class jiBurner implements Burner, jiLogger, jiLoggingLogger{
  
	/**
	 * Public trace identifiers accepted by setTraceLogging, which maps each one to a different
	 * internal trace flag number; any other value passed there is ignored.
	 */
	public static final int TRACE_NET=79;
	public static final int TRACE_PREFETCH=80;
	public static final int TRACE_PAINT=81;
	public static final int TRACE_EXCEPTION=82;
	public static final int TRACE_FILTER=83;
	public static final int TRACE_ANNOTATION=84;
	public static final int TRACE_RENDER=85;
  
  /**
   * Set by initialise only when the licence passes and the resolved working directory exists. It
   * is passed to the toolkit burn as the output location, and mergePages creates its temporary
   * file name in it. releaseResources clears it.
   */
  private File burnCacheDir;
  /**
   * Created in initialise; releaseResources sets it back to null. isImageInitialised tests it, so
   * most setters and getters do nothing or return a fallback once it is null.
   */
  private BaseToolkit document;
  /**
   * True only when both the toolkit licence check and the burn-option check pass. The burn methods
   * return null instead of throwing when it is false.
   */
  private boolean licenseOK = false;
  BurnListenerAdapter burnListener = null;
  /**
   * Shared counter that initParentId reads and increments to build generated ids such as
   * "burner-0" and "burner-1".
   */
  static int instanceCount = 0;
  /**
   * Key passed to the log manager, FlagUtils, MessageLookup and ServerSupport, so that logging,
   * flags and messages are kept per burner.
   */
  String parentId = "";
  /**
   * Running percentage that advanceProgress adds to. Each burn entry point resets it to 1, and
   * burnImage passes its current value to the toolkit burn as the starting progress.
   */
  int progress = 1;

  /**
   * When false, logTrace drops messages marked as extended-only and logError drops errors marked
   * as extended-only; initialise forces it true while its checks run.
   */
  private boolean extendedLogging = false;

  /**
   * The default high memory trigger.
   */
  public static final long DEFAULT_HIGHMEMORY_TRIGGER = 102400L;

  /**
   * Passed to the toolkit burn on every call to burnImage.
   */
  private long highMemTrigger = DEFAULT_HIGHMEMORY_TRIGGER;
  /**
   * A value of exactly 1 makes burnImage reset the document zoom; any other value is applied with
   * setZoom.
   */
  private double zoom = 1;
  private int rotation = 0;
  private boolean ignoreEmptyAnnotations = false;
  private boolean ignoreInvalidAnnotations = false;
  /**
   * Refreshed from the toolkit after each successful openPages call and returned by
   * getDocumentPageCount.
   */
  private int documentPageCount = 0;
  private String lastErrorText = null;
  /**
   * Static copy of the most recent error text from any instance, so a later error on any burner
   * overwrites it; setErrorText writes this field and lastErrorText together.
   */
  private static String errorText = null;  
  /**
   * Writer type code from ImageWriterRegistry; it stays 0 until setOutputFormat accepts a format
   * and is passed unchanged to the toolkit burn.
   */
  private int outputFormat;
  private Properties outputProperties;
  
  protected String clientLanguage;
  
  /**
   * Wraps the PrintWriter given to the public constructor. The logging burnAnnotations overload
   * restores it after a burn that used its own writer.
   */
  private PrintWriterLogWriter logWriter; 
  
  /**
   * The log writer is installed before initialise so that initialisation traces reach it. The
   * listener is set only after initialise, so the two progress updates made during initialisation
   * find burnListener null and are not delivered to bl.
   */
  public jiBurner (String licenseDir, String defaultCacheDir, String licenseFileName, jiBurnerListener bl, PrintWriter logWriter) throws FileNotFoundException {
    initParentId(null);
    
    if (logWriter != null) {
      this.logWriter = new PrintWriterLogWriter(logWriter);
      jiLogManager.setLogWriter(getParentId(), this.logWriter);
      jiLogManager.logTraceOptions(getParentId());
    }
    
    initialise( licenseDir, defaultCacheDir, null, licenseFileName );
    this.setBurnListener(bl);
  }
  
  /**
   * Uses a supplied id and licence session, and installs neither a log writer nor a listener, so
   * progress is silent until setBurnListener is called.
   */
  jiBurner (String parentId, String licenseDir, String defaultCacheDir, LicenseSession licSesh) throws FileNotFoundException {
    initParentId(parentId);
    
    initialise( licenseDir, defaultCacheDir, licSesh, null );
  }
  
  /**
   * Unlike isImageInitialised, this check sets no error text.
   */
  public boolean isImageNull() {
    return document == null;
  }
  
  /**
   * A null id produces the next generated id and registers it with FlagUtils; a supplied id is
   * used as given and is not registered here.
   */
  private void initParentId(String parentId) {
    if (parentId == null) {
      synchronized(this) {
        this.parentId = "burner-"+instanceCount++;
      }
      FlagUtils.register(this.parentId);
    } else {
      this.parentId = parentId;
    }
  }

  /**  allows override of the burn settings for the format of burnt files.
   */
  public void setOutputFormat(String filetype, Properties options) throws jiUnknownImageWriterException {
    
    // With no document this only records error text through isImageInitialised and leaves the
    // format unchanged.
    if (isImageInitialised()) {
      int type= ImageWriterRegistry.getFormatType(filetype);
      // A type code of 0 from the registry means no writer is known for the name, so the request
      // is rejected before any state changes.
      if (type ==0){
        throw new jiUnknownImageWriterException("No image writer exists for requested format \""+filetype+"\"");
      }
      
      // Any non-null options also switch BURN_COLOR on; null options leave the colour flag as it
      // was, while still clearing any properties set earlier.
      if(options!=null){
        document.setFlag(DocumentFlags.BURN_COLOR,true);
      }
      this.outputFormat = type;
      this.outputProperties = options;
      document.setFlag(DocumentFlags.OUTPUT_FORMAT_SET, true);
    }
  }
  
  /**
   * initialise the burner variables, create the server image and check the license
   */
  private void initialise(String licensePath, String burnCachePath, LicenseSession licSesh, String licenseFileName) throws FileNotFoundException {

    // Every failure leaves error text set. A FileNotFoundException is rethrown as is, any other
    // Exception becomes a FileNotFoundException with the same message, and an Error is rethrown,
    // so callers of either constructor only see FileNotFoundException or Error.
    try {
      // The checks below run with extended logging forced on; the finally block restores the
      // earlier setting even when a check throws.
      boolean prevExtendedLogging = this.extendedLogging;
      ServerControl sc = new MessageCollector(getParentId());
      
      // Installs, through MessageLookup's static setter, a loader that sends both lookups to
      // LocalizationFactory; this happens before any getMessage call in this class.
      MessageLookup.setLoader(
          new LocalizationLoader() {
            @Override
            public Localization loadLocalization(String preferredLang, String confResourcePaths, boolean ignoreMissingResources) throws Exception {
              return LocalizationFactory.loadLocalization(preferredLang, confResourcePaths, ignoreMissingResources);
            }
            
            @Override
            public String resolveLanguage(String preferredLang, String confResourcePaths, boolean ignoreMissingResources) {
              return LocalizationFactory.resolveLanguage(preferredLang, confResourcePaths, ignoreMissingResources);
            }
          } 
      );

      String tempPath;
      String resourcePath;

      try {
        this.extendedLogging = true;
        BoolParser.setServerEnvironment(true);

        ServerSupport.checkHeadless(sc, parentId);
        
        // If the collector reports itself as running, initialisation stops with an InitException
        // whose message is the collector's version text.
        if (sc.isRunning()) {
          throw new InitException( sc.getVersion() );
        }
        
        // Missing server resources stop initialisation unless the system property ignorejicheck is
        // set to any value.
        if (!ResourceBootstrap.isResourceAvailable(sc) && System.getProperty("ignorejicheck") == null) {
          throw new InitException("Since version 1.1.106, using ji.jar in a server environment is no longer supported. Please refer to upgrade instructions in the latest Permanent Redaction Manual that can be downloaded from http://docs.example/manuals.");
        }
                
        // Initialisation
        setErrorText( null );
        
        jiLogManager.setTrace(20, true);

        // The working path is resolved from the caller's cache path for this id, and the resource
        // path may come from an earlier instance (see resolveResourcePath).
        tempPath = ServerPaths.resolveWorkingPath( burnCachePath, parentId, sc.getLogger(true), jiLogManager.isTrace(21) );
        resourcePath = resolveResourcePath(parentId, licensePath, sc);

        // The licence file location is only logged when this call will build its own session from
        // licenseFileName.
        if (licSesh == null) {
          sc.log2("License file used is located in "+licenseFileName, false);
        }
 
      } finally {
        this.extendedLogging = prevExtendedLogging;
      }

      // Step 1
      advanceProgress( getMessage( 1075 ), 2, 100 );
      logTrace( "initializing step 1...", false );

      logTrace( "initializing step 1a...", false);
      
      // A session passed in by the package-private constructor is used as given; otherwise one is
      // created from the licence file name.
      if (licSesh == null) {
        licSesh = new LicenseSession(BoolParser.getContext(parentId), licenseFileName, false);
      }
      
      document = new BaseToolkit(licSesh, resourcePath, tempPath, null, parentId);
      if (document == null) {
        throw new InitException( "Failed to initialise Server Document" );
      }
      // The config is marked as a server document before the licence check runs on it.
      document.getConfig().setFlag(DocumentFlags.SERVER_DOCUMENT, true);

      // Step 2
      logTrace( "initializing step 2...", false );

      document.setServerSide( true);
     
      // Check license
      logTrace( "checking license...", false );
      this.licenseOK = document.checkLicense( (ViewEvent)null );
        
      // Three outcomes: toolkit licence failed (message 1683); licence valid and burn option
      // licensed (licenseOK stays true); licence valid but burn option missing (licenseOK forced
      // false, message 1684).
      if (!this.licenseOK) {
        setErrorText( ServerSupport.getMessage( 1683, clientLanguage, getParentId() ) );
        logTrace( "license failed - invalid/missing or servlet not licensed.", false );
      }
      else if (EnvironmentCheck.isBurnLicensed(getParentId())) {
        logTrace( "license ok.", false );
      }
      else {
        this.licenseOK = false;
        setErrorText( ServerSupport.getMessage( 1684, clientLanguage, getParentId() ) );
        logTrace( "license failed - burn option not available.", false );
      }

      // The cache directory is only checked for a licensed instance. An unlicensed burner
      // therefore constructs without error, with licenseOK false and burnCacheDir null.
      if (this.licenseOK) {
        File tmp = new File( tempPath );
        if (tmp.exists()) {
          this.burnCacheDir = tmp;

          advanceProgress( getMessage( 1075 ), 2, 100 );
        }
        else {
          // A missing cache directory throws here and reaches the FileNotFoundException handler
          // below, which records the text and rethrows it.
          String err = "Cannot find burn cache path " + tempPath;
          logTrace( err, false );
          throw new FileNotFoundException( err );
        }
      }
      
    }
    catch (FileNotFoundException e) {
      setErrorText( e.toString() );
      jiLogManager.logTraceStackTrace( getParentId(), e );
      throw e;
    }
    catch (Exception e) {
      jiLogManager.logTraceStackTrace(getParentId(), e);
      setErrorText( e.getMessage() );
      throw new FileNotFoundException( e.getMessage() );
    }
    catch (Error e) {
      jiLogManager.logTraceStackTrace(getParentId(), e);
      setErrorText( e.getMessage() );
      throw e;
    }
  }

  /**
   * Only the first successful call per ResourcePathHolder resolves and checks a path. Later calls
   * return the held path without checking it and ignore defaultPath.
   */
  private String resolveResourcePath(String parentId, String defaultPath, ServerControl sc) throws InitException {
    // a resource path set by an earlier instance in this JVM is reused
    String licensePath = ResourcePathHolder.getResourcePath();

    if (licensePath == null) {
      try {
        jiLogger logger = sc.getLogger(true);
        // When the override property named by ResourcePathHolder is set, the caller's path is
        // dropped so that ResourceBootstrap resolves from the override; a non-empty ignored path
        // is logged.
        if( System.getProperty( ResourcePathHolder.getOverrideName() ) != null ){
          if (!StringUtils.isEmpty(defaultPath)) {
            logger.log("resourcePath " + defaultPath + " has been ignored because "+ResourcePathHolder.getOverrideName()+" is in use.");
          }
          defaultPath = null;
        }

        String path = ResourceBootstrap.resolveResourcePath( defaultPath, logger, true );
        logger.log("Burner Resource path is " + path);
        licensePath = path;
      }
      catch (Exception e) {
        jiLogManager.handleException(parentId, e);
      }

      // A local path must exist and must contain the resource marker file; each failure gives a
      // different InitException.
      if (!BoolParser.isUrl(licensePath)) {
        File resourcesExist = new File(licensePath);
        if (resourcesExist.exists() == false) {
          throw new InitException( "The resourcePath must point to the server based install of ViewONE:  " + licensePath );
        }
        resourcesExist = new File(licensePath, FileNames.getResourceMarkerName());
        if (resourcesExist.exists() == false) {
          InitException ie = new InitException( 1353, new String[] { licensePath }, "Missing server resources" );
          throw ie;
        }
      }
      else {
        // licensePath is a URL, so check the marker file through it
        InputStream is;
        boolean sentinelExists = false;
        try {
          // The marker URL is built by plain concatenation, so a URL resource path must end with a
          // separator; for example a path ending "/res/" yields ".../res/" followed by the marker
          // name.
          URL sentinel = new URL( licensePath + FileNames.getResourceMarkerName() );
          is = sentinel.openStream();
          // A stream that reports zero bytes available counts as missing. Any exception while
          // opening is only logged and leaves sentinelExists false, which leads to the
          // InitException below.
          sentinelExists = is.available() > 0; // no content = no success
          is.close();
        } catch (Exception e) {
          jiLogManager.handleException(parentId, e);
        }

        if (sentinelExists == false) {
          InitException ie = new InitException( 1353, new String[] { licensePath }, "Missing server resources" );
          throw ie;
        }
      }

      // The path is stored for later instances only after it has passed the checks above.
      ResourcePathHolder.setResourcePath(licensePath);
    }
    else {
      sc.log2("Resource Path directory was set in a Previous instance to " + licensePath, false);
    }
    
    return licensePath;
  }

  public boolean isLicenseOK() {
    return licenseOK;
  }
  
  public void setBurnListener( jiBurnerListener bl ){
    
    // A null listener is still wrapped; the adapter drops events when its listener is null, so
    // burnListener is non-null after this call until releaseResources.
    burnListener = new BurnListenerAdapter(bl);
    
  }
  
  /**
   * DEPRECATED; does nothing.
   */
  public final void setSynchronized( boolean sync){
    
    
  }
  /**
   * Reads the stream to its end in 100 KB chunks. Each byte is widened to one char of the same
   * value (0 to 255) with no charset decoding, so a character that takes two bytes in the stream
   * becomes two chars. A null stream throws IOException.
   */
  public StringBuffer getXMLDocument( InputStream is ) throws java.io.IOException{
    int numRead = 0;
    
    if ( is != null ) {
      byte[] data = new byte[ 100 * 1024 ];
      
      StringBuffer xmlAsXHTML = new StringBuffer();
      while( ( numRead = is.read( data ) ) != -1 ) {
        for ( int i=0; i < numRead; i++ ) {
          xmlAsXHTML.append( (char)( data[ i ] & 0xFF ) );
        }
      }
      
      return xmlAsXHTML;
    }
    else {
      throw new java.io.IOException ("InputStream is null");
    }    
  }

  public void setIgnoreEmptyAnnotations(boolean ignoreEmpty) {
    ignoreEmptyAnnotations = ignoreEmpty;
  }
  
  private String getMessage( int resourceId ){
    return MessageLookup.getMessage(resourceId, parentId);
  }
  
  public static String getTimeString() { return BoolParser.getTimeString(); }
  
  public void setExtendedLogging(boolean onOrOff) {
    // Turning logging on also enables trace flag 3, which logTrace needs; turning it off only
    // clears the field and leaves flag 3 as it was.
    if(onOrOff){
      jiLogManager.setTrace(3, onOrOff);
    }
    
    this.extendedLogging = onOrOff;
  }
  
  /**
   * Causes the Burner to treat all files as spool files to burn.
   * @param on if true then files will be treated as spool files to burn.
   */
  public void setBurnAnyFileFormat(boolean on){
    // The format and colour setters below only change the document when one exists; otherwise
    // isImageInitialised records error text and the call does nothing.
    if (isImageInitialised()) {
      document.setFlag(DocumentFlags.BURN_ANY_FILE_FORMAT, on);
    }
  }
  
  /**
   * Causes the Burner to override color burnt settings. A true value will turn on COLOR
   * @param on if true then files will be burnt full color
   */
  public void setBurnColor(boolean on){
    if (isImageInitialised()) {
      document.setFlag(DocumentFlags.BURN_COLOR, on);
    }  
  }
  
  /**
   * Sets whether the burner applies redactions to PDF files as PDF.
   * 
   * @param on True to apply redactions to the original PDF if the filetype is PDF.
   */
  public void setBurnPDFToPDF(boolean on) {
    if (isImageInitialised()) {
      document.setFlag(DocumentFlags.BURN_PDF_TO_PDF,on);
    }
  }
  
  /**
   * @return True if the burner will redact PDF to PDF.
   */
  public boolean isBurningPDFToPDF() {
    // With no document this reports false and records error text, whatever was requested earlier.
    if (isImageInitialised()) {
      return document.isFlagSet(DocumentFlags.BURN_PDF_TO_PDF);
    }else{
      return false;
    }
  }
  
  /**
   * Sets whether the burner applies redactions to DOCX files as PDF.
   * 
   * @param on True to burn DOCX files to PDF.
   */
  public void setBurnDOCXToPDF(boolean on) {
    if (isImageInitialised()) {
      document.setFlag(DocumentFlags.BURN_DOCX_TO_PDF,on);
    }
    
  }

  /**
   * @return True if the burner will redact DOCX to PDF.
   */
  public boolean isBurningDOCXToPDF() {
    if (isImageInitialised()) {
      return document.isFlagSet(DocumentFlags.BURN_DOCX_TO_PDF);
    }else{
      return false;
    }
  }
  
 
  /**
   * Sets whether the burner applies redactions to PPTX files as PDF.
   * 
   * @param on True to burn PPTX files to PDF.
   */
  public void setBurnPPTXToPDF(boolean on) {
    if (isImageInitialised()) {
      document.setFlag(DocumentFlags.BURN_PPTX_TO_PDF,on);
    }
    
  }

  /**
   * @return True if the burner will redact PPTX to PDF.
   */
  public boolean isBurningPPTXToPDF() {
    if (isImageInitialised()) {
      return document.isFlagSet(DocumentFlags.BURN_PPTX_TO_PDF);
    }else{
      return false;
    }
  }
  
  /**
   * DEPRECATED; DO NOTHING
   */
  public void setPerformSaveVerification(boolean value) {
  }
  
  /**
   * Specifies whether burn should cause failures if annotations are in some way invalid. False by default.
   * 
   * @param value true if burns should succeed even though invalid annotations are passed in.
   */
  public void setIgnoreInvalidAnnotations(boolean value) {
    ignoreInvalidAnnotations = value;
  }
  
  /**
   * Returns whether the burner is configured to complete successfully even though invalid annotations are passed in.
   * 
   * @return true if this jiBurner is configured to complete successfully even though invalid annotations are passed in
   * 
   * @see #setIgnoreInvalidAnnotations
   */
  public boolean isIgnoringInvalidAnnotations() {
    return ignoreInvalidAnnotations;
  }
  
  /**
   * Specifies individual components of the burner to turn logging on/off for.
   * 
   * Tracelog identifiers must be one of the constants in the jiBurner class
   */
  public void setTraceLogging(int traceLog, boolean on) {
    // Each public identifier switches one internal trace flag; an identifier outside the listed
    // constants matches no case and changes nothing.
    switch (traceLog) {
    case TRACE_NET:
      jiLogManager.setTrace(24, on);
      break;
    case TRACE_PREFETCH:
      jiLogManager.setTrace(25, on);
      break;
    case TRACE_PAINT:
      jiLogManager.setTrace(26, on);
      break;
    case TRACE_EXCEPTION:
      jiLogManager.setTrace(5, on);
      break;
    case TRACE_FILTER:
      jiLogManager.setTrace(30, on);
      break;
    case TRACE_ANNOTATION:
      jiLogManager.setTrace(12, on);
      break;
    case TRACE_RENDER:
      jiLogManager.setTrace(23, on);
    }
  }

  /**
   * Burn annotations onto a page of a document, logging to the given writer while burning.
   * 
   * @param url the source document to burn
   * @param imagePageNumber the page of the source document
   * @param documentPageNumber the page to add annotations to
   * @param numDocumentPages the number of pages in the document, used for progress reporting
   * @param xml the annotations to burn
   * @param burnLog writer to log to during this burn, or null
   */
  public synchronized String burnAnnotations( String url, int imagePageNumber, int documentPageNumber, int numDocumentPages, String xml, PrintWriter burnLog ) throws Exception, jiBurnFailedException {
    // The burn log replaces this id's writer for the duration of the burn only.
    if ( burnLog != null ) {
      jiLogManager.setLogWriter( getParentId(), new PrintWriterLogWriter(burnLog) );
    }
    
    try {
      return burnAnnotationsPage( url, imagePageNumber, documentPageNumber, numDocumentPages, xml );      
    }
    finally {
      // The constructor's writer is restored even when it is null, which detaches burnLog. When
      // neither writer exists the writer is left untouched.
      if ( this.logWriter != null || burnLog != null ) {
        jiLogManager.setLogWriter( getParentId(), this.logWriter );
      }
    }
    
  }
  /**
   * Burns the single page specified and returns the filepath of the result.
   * If there are no annotations for the page specified, it is ignored unless {@link #setIgnoreEmptyAnnotations(boolean)} has been used to
   * change this behaviour. 
   * 
   * @param url the source document to burn
   * @param imagePageNumber the page of the source document
   * @param documentPageNumber the page to add annotations to
   * @param xml the annotations to burn
   * @return the path of the burnt file 
   */
  public synchronized String burnAnnotations(String url, int imagePageNumber, int documentPageNumber, String xml) throws Exception, jiBurnFailedException {
    // Passing -1 pages makes burnAnnotationsPage skip its per-page progress scaling.
    return burnAnnotationsPage(url, imagePageNumber, documentPageNumber, -1, xml);
  }
  
  /**
   * Burns the page specified using annotations from the ini file and returns the filepath of the result.
   *  
   * @param url the source document to burn
   * @param inifile the ini file from which to read annotations
   * @param pagenum page number to burn
   * @return filepath of result
   */
  public synchronized String burnAnnotationsFromIni(String url, String inifile, int pagenum) throws Exception, jiBurnFailedException {
    return burnAnnotationsFromIni(new String[]{url}, inifile, pagenum);
  }
  
  /**
   * Burns the page specified using annotations from the ini file and returns the filepath of the result.
   * 
   * @param urls the files of the document
   * @param inifile the ini file from which to read annotations
   * @param pagenum page number to burn
   * @return filepath of result
   */
  public synchronized String burnAnnotationsFromIni(String[] urls, String inifile, int pagenum) throws Exception, jiBurnFailedException {
    // The ini file supplies the annotations, so xml is null and the burn is not limited to
    // selected pages.
    return burnAnnotationFiles(urls, inifile, pagenum, null, false);
  }
  
  private final void verifyResources() throws InitException {
    // A non-empty message from the server licence check aborts the burn. Because this runs before
    // the licenseOK test, this failure throws rather than returning null.
    String message = ServerSupport.checkLicense(parentId, (String)null);      
    if (!StringUtils.isEmpty(message)) {
      throw new InitException(message);
    }
  }

  /**
   * Shared by the ini-file methods (urls given, xml null) and by burn, burnPage and burnSelected
   * (urls null, xml given); the latter burn whatever document is already open.
   */
  private String burnAnnotationFiles(String[] urls, String inifile, int pagenum, String xml, boolean selectedPagesOnly) throws Exception, jiBurnFailedException {
    verifyResources();
    
    BoolParser.setBurnMode( true );
    
    String stageName = null;
    String msgParam = null;
    
    // A pagenum of -1 (whole document) or 0 gives no stage name or log prefix, so progress
    // messages carry no page label.
    if ( pagenum > 0 ) {
      msgParam = "(page " + pagenum + ")";
      stageName = MessageLookup.getMessage(1689, parentId, new Object[] {Integer.toString(pagenum)});
    }
    
    logMessage( msgParam, "filename=" + urls + ", annotationsFile=" + inifile, true );

    if (this.licenseOK == false) {
    	return null;
    }

    // urls null with xml present is allowed and burns the open document. Both null, or an empty
    // array with no xml, is rejected.
    if (urls == null && xml == null) {
    	throw new jiBurnFailedException("Filename cannot be null.");
    }
    else
    if (urls != null && urls.length == 0 && xml == null) {
    	throw new jiBurnFailedException("At least one file should be specified.");
    }
    
    final int limit = 100;
    final int progressStart = 10;
        
    this.progress = 1; // current progress as a percentage value from 0-100.
    try {
      // progress was just reset to 1, so this stage reports 11 out of 100.
      reportStage(stageName, 1226, progressStart, limit );
    	
    	this.document.setQueueEnabled( false );
    	logMessage(msgParam, "turned off queue", true);
      
      // A null ini file leaves any annotation file set earlier through setAnnotationFile in place.
      if(inifile != null){
        this.document.setAnnotationFile((Object)inifile);
      }
        
      
      logMessage(msgParam, "set annotations", true);
      
      boolean openedImages = false;

      // If a filename was passed in then we need to open it
      if (urls != null) {
      	// The flag only changes how openPages logs the open: a page number of -1 logs the file
      	// list, any other value logs the first file with the page.
      	boolean useDocumentPageNumbers = true;
      	
      	if (pagenum == -1) {
      		useDocumentPageNumbers = false;
      	}

      	openPages(urls, pagenum, useDocumentPageNumbers);
      
        openedImages = true;
      } 
      
      // The burn stage starts 50 points later, so with progress at 11 it reports 61, and the
      // toolkit continues from 61 up to a limit of 100.
      return burnImage(pagenum, burnListener, 50, limit, stageName, xml, openedImages, selectedPagesOnly);
               
    }
    catch (jiImageSaveFailedException e) {
      // A save failure becomes a jiBurnFailedException carrying only its message; other exceptions
      // are logged (extended logging only) and rethrown unchanged.
      if (jiLogManager.isTrace(3)) {
        log("Failure redacting image: " + e.getMessage());
      }
      throw new jiBurnFailedException(e.getMessage());
    }
    catch(Exception e){
    	logError(null, true, e);
    	throw e;
    }
    finally{
      // Only files opened by this call are closed and released. With urls null, the document
      // opened earlier through openFile or openPageArray stays open for later calls.
      if ( urls != null && document != null) {
        // make sure any images opened are cleaned up
        document.closeImages();
        document.releaseFiles();
      }
    }
  }
   
  /**
   * Burns using annotations from the ini file and returns the filepath of the result.
   *  
   * @param url the source document to burn
   * @param inifile the ini file from which to read annotations
   * @return filepath of result
   */
  public synchronized String burnAnnotationsFromIni(String url, String inifile) throws Exception, jiBurnFailedException {
    return burnAnnotationsFromIni(new String[]{url}, inifile);
  }

  /**
   * Burns using annotations from the ini file and returns the filepath of the result.
   * 
   * @param urls the files of the document
   * @param inifile the ini file from which to read annotations
   * @return filepath of result
   */
  public synchronized String burnAnnotationsFromIni(String[] urls, String inifile) throws Exception, jiBurnFailedException {
    // -1 selects the whole document rather than a single page.
    return burnAnnotationsFromIni(urls, inifile, -1);
  }
  
  private String burnImage( int pagenum, ProgressEventListener burnListener, int progressStart, int limit, String stageName, String xml, boolean openedFile, boolean selectedPagesOnly ) throws jiImageSaveFailedException, ControlException {
    reportStage( stageName, 1078, progressStart, limit ); // Burning Image...
    
    if ( jiLogManager.isTrace(3) ) {
      logMessage( stageName, "Applying 100% zoom factor...", false );
    }
      
    // The zoom and rotation set on this burner are applied to the document just before each burn.
    if (this.zoom == 1) {
      this.document.resetZoom();
    }
    else {
      this.document.setZoom(this.zoom);
    }

    // A rotation of 0 makes no call, so the document keeps the rotation it already has.
    if (this.rotation != 0) {
      this.document.setRotation( this.rotation );
    }
    
    this.document.setApplicationName( "ViewONE Burner" );
    
    String filePath = this.document.burn(pagenum, 
        this.burnCacheDir,
        burnListener, 
        stageName,
        this.progress, // current progress as a percentage value from 0-100.
        limit, 
        this.outputFormat,
        this.outputProperties,
        highMemTrigger,
        xml,
        openedFile,
        selectedPagesOnly,
        ignoreInvalidAnnotations
    );
    
    // A null path means the toolkit did not produce output; it is returned to the caller without
    // an exception.
    if (filePath != null) {
      if ( jiLogManager.isTrace(3) ) {
        logTrace( "Burn complete.", false );
      }  
      // totalProgress 0 makes advanceProgress report limit as an absolute value, so a finished
      // burn shows exactly its limit (100 for a whole burn).
      reportStage( stageName, 1079, limit, 0 );
    }
    else {
      if ( jiLogManager.isTrace(3) ) {
        logTrace( "Burn did not complete.", false );
      }      
    }
    
    return filePath;
  }
  
  private String burnAnnotationsPage(String pageURL, int imagePageNumber, int documentPageNumber, int numInboundDocumentPages, String xml ) throws Exception, jiBurnFailedException
  {
    verifyResources();
    
    int limit = 100;
    int progressStart = 10;
    
    // Progress is scaled only for a multi-page job. For example, 4 pages and page 3 give limit
    // (100/4)*3 = 75, progressStart 10/4 = 2 and progress (100/4)*2 = 50. With one page or -1,
    // limit is 100 and progressStart is 10, and progress keeps its previous value.
    if ( numInboundDocumentPages > 1) {
      if (numInboundDocumentPages > 0) {
        limit = (100 / numInboundDocumentPages) * documentPageNumber;
      }
      if (numInboundDocumentPages > 1) {
        progressStart = 10 / numInboundDocumentPages;
      }      
      this.progress = 1; // current progress as a percentage value from 0-100.
      if ((numInboundDocumentPages > 1) && (documentPageNumber > 1)) {
        this.progress = (100 / numInboundDocumentPages) * (documentPageNumber - 1);
      }
    }

    BoolParser.setBurnMode( true );

    String stageName = null;

    // Pages numbered 0 or below get no stage name.
    if ( documentPageNumber > 0 ) {
      stageName = MessageLookup.getMessage(1689, new String[] {Integer.toString(documentPageNumber)}, clientLanguage, parentId);
    }

    logTrace( "filename=" + pageURL + 
            " imagePageNumber=" + imagePageNumber +
            " documentPageNumber=" + documentPageNumber +
            " numPages=" + numInboundDocumentPages +
            "", false );
    logTrace( "XML\n"+xml, false);
    
    // An unlicensed burner logs the request and then returns null without opening anything.
    if (this.licenseOK == false) {
      return null;
    }

    if (pageURL == null) {
      throw new jiBurnFailedException("Filename cannot be null.");
    }
    
    // Parsing runs before any file is opened, so a malformed XML fails with a
    // jiBurnFailedException and touches no image.
    ParseResult pr = parseAnnotations(xml, imagePageNumber, documentPageNumber, stageName, progressStart, limit);
    Annotation annotations = pr.annotation;
    boolean hasViewableAnnotations = annotations != null;
    if ( hasViewableAnnotations ) {
      hasViewableAnnotations = annotations.getCount() > 0;
    }
    
    // A page with no annotations is skipped and null returned unless ignoreEmptyAnnotations is
    // set, in which case it is burnt anyway.
    if (this.ignoreEmptyAnnotations || hasViewableAnnotations) { 

      try {
        if (this.ignoreEmptyAnnotations) {
          logTrace( "Burning page whether or not it has annotation data (due to library configuration)", false );
        }
        reportStage(stageName, 1077, progressStart, limit);
        logTrace("Retrieving " + pageURL + "...", false);
        
        this.document.setQueueEnabled( false );
        logTrace( "turned off queue", true);
        
        // Only the text before the first '#' is kept when the helper reports a page suffix, for
        // example "doc.tif#3" becomes "doc.tif"; the page itself comes from imagePageNumber.
        if(BoolParser.hasPageSuffix(pageURL, this.getParentId())) {
          // strip the page suffix after '#'
          pageURL = pageURL.substring(0, pageURL.indexOf('#'));
        }
        openPages( new String[]{ pageURL }, imagePageNumber, true );
        
        this.document.setAnnotations(annotations);
        logTrace( "set annotations", true);
      
        // verifyChecksum only logs whether the checksums match; a mismatch does not stop the burn.
        if(!hasViewableAnnotations && ignoreEmptyAnnotations) {
          logTrace("WARNING This page has no associated annotation data so the checksum is being ignored (due to library configuration)", false);
        }
        else {
          verifyChecksum( pr );
        }
        
        // xml is null because the parsed annotations are already set on the document; the page is
        // burnt as a whole page, not as a selection.
        String widthHeightOutput = burnImage( documentPageNumber, burnListener, progressStart, limit, stageName, null, true, false );
        
        return widthHeightOutput;
      }
      catch (jiImageSaveFailedException e) {
        logError( null, true, e);
        throw new jiBurnFailedException(e.getMessage());
      }
      catch(Exception e){
        logError( null, true, e);
        throw e;
      }
      finally{
        // Images are closed and the annotations cleared and disposed whatever the outcome;
        // disposal errors are swallowed so that they cannot replace the burn result or exception.
        if (this.document != null) {
          this.document.closeImages();
        }
        
        if (annotations != null) {
          try {
            annotations.removeAll( true );
            annotations.dispose();
          }
          catch (Exception ignore) {}
        }
      }
    }
    else {
      logTrace("ignoring page "+documentPageNumber+
               " because there are no annotations to burn for this page in the supplied XML.", false);
    }
    
    return null;
  }
    
          
  public synchronized String burnAnnotations(String url, String xml) throws Exception, jiBurnFailedException {
    return burnAnnotations(new String[]{url}, xml);
  }
  
  public synchronized String burnAnnotations(String[] urls, String xml) throws Exception, jiBurnFailedException {
    // Image page 1 and document page -1 mean the whole document, which also means parseAnnotations
    // does not stamp an image page on each annotation.
    return burnDocument(urls, 1, -1, xml, null);
  }
 

  /**
   * Every shown caller passes null settings, so applySettings is only reached by a direct caller
   * of this method.
   */
  private String burnDocument(String[] urls, int imagePageNumber, int documentPageNumber, String xml, DocumentFlags settings) throws Exception, jiBurnFailedException {
    verifyResources();
    
    if (urls == null) {
      throw new jiBurnFailedException("Filename cannot be null.");
    }    
    if (urls.length == 0) {
      throw new jiBurnFailedException("At least one file should be specified.");
    }
    
    int progressStart = 10;
    int limit = 100;
    this.progress = 1;    
    
    BoolParser.setBurnMode( true );

    String stageName = getMessage(1155);

    String messageInfo = null;
    
    // Joins the names with ", ", for example {"a.tif","b.tif"} gives "a.tif, b.tif".
    for (int i = 0; i < urls.length; i++) {
      messageInfo = (messageInfo == null ? "" : (messageInfo + ", ")) + urls[i]; //$NON-NLS-1$
    }
    logTrace("filename=" + messageInfo, true );
    logTrace("XML\n"+xml, false);
    
    if (this.licenseOK == false) {
      return null;
    }
    
    // A progressStart of 0 means the parse stage reports the current progress of 1 without adding
    // to it.
    ParseResult pr = parseAnnotations(xml, imagePageNumber, documentPageNumber, stageName, 0, limit);
    Annotation annotation = pr.annotation;
    boolean hasAnnotations = annotation != null;
    if ( hasAnnotations ) {
      hasAnnotations = annotation.getCount() > 0;
    }
    
    if (this.ignoreEmptyAnnotations || hasAnnotations) {

      try {
        if (this.ignoreEmptyAnnotations) {
          logTrace( "Burning page whether or not it has annotation data (due to library configuration)", false );
        }
        // This step moves progress from 1 to 11 out of 100.
        advanceProgress(getMessage(1093), progressStart, limit);
        logTrace("Retrieving " + messageInfo + "...", false);
        
        if (settings != null) {
          this.document.applySettings(settings);
        }
        this.document.setQueueEnabled( false );
        logTrace( "turned off queue", true);
        
        openPages(urls, imagePageNumber, false);

        this.document.setAnnotations(annotation);
        logTrace( "set annotations", true);

        // Render the image
        int limitMaximumOutputWidth = 40;
        int limitMaximumOutputHeight = 90;
        if(hasAnnotations == false && this.ignoreEmptyAnnotations) {
          logTrace("WARNING This page has no associated annotation data so the checksum is being ignored (due to library configuration)", false);
        }
        else {
          // True when any of the three to-PDF burn flags is set and the current page bitmap has
          // file type 5, 8 or 9.
          boolean preventChecksumLogic = (this.document.isFlagSet(DocumentFlags.BURN_PDF_TO_PDF) || this.document.isFlagSet(DocumentFlags.BURN_DOCX_TO_PDF) || this.document.isFlagSet(DocumentFlags.BURN_PPTX_TO_PDF)) && this.document.getPageBitmap() != null && (this.document.getPageBitmap().getFileType() == 5 || this.document.getPageBitmap().getFileType() == 8 || this.document.getPageBitmap().getFileType() == 9);
          // In that case several input files are refused unless MULTI_PDF_BURN is registered for
          // this id, and the checksum check is skipped.
          if( !FlagUtils.isSet( DocumentFlags.MULTI_PDF_BURN, getParentId() ) && preventChecksumLogic && urls.length > 1) {
            throw new jiBurnFailedException("Cannot burn multiple PDF files into a single PDF file.");
          }
          if (!preventChecksumLogic) {
            verifyChecksum( pr );
          }
        }
        String widthHeightOutput = burnImage(documentPageNumber, burnListener, limitMaximumOutputWidth, limitMaximumOutputHeight, stageName, null, true, false);
        return widthHeightOutput;            
      }
      catch (jiImageSaveFailedException e) {
      	logError( null, true, e);
        throw new jiBurnFailedException(e.getMessage());
      }
      catch(Exception e){
      	logError( null, true, e);
      	throw e;
      }
      finally{
      	if (this.document != null) {
      		this.document.closeImages();
      	}
      	
      	if (annotation != null) {
        	try {
        		annotation.removeAll( true );
        		annotation.dispose();
        	}
        	catch (Exception ignore) {}
      	}
      }
      
    } 
    else {
      logTrace( "ignoring document because there are no annotations to burn for this page in the supplied XML.", false );
    }
    
    return null;
  }

  private void verifyChecksum( ParseResult pr ) throws jiBurnFailedException {
   
    // A checksum of 0 on either side is treated as not set, so no comparison is made.
    long xmlChecksum = pr.checksum;
    
    if (document != null) {
      PageBitmap pi = document.getPageBitmap();
      if (pi != null) {
        long fileChecksum = pi.checksum;
        // Both outcomes are only logged; this method never throws in the code shown.
        if ((xmlChecksum != 0L) && (fileChecksum != 0L)) {
          if (xmlChecksum == fileChecksum) {
            logTrace("checksums match", false);
          } else {
            logTrace("checksums differ. checksum from XML=" + xmlChecksum + ", from supplied file=" + fileChecksum, false);
          }
        } else {
          StringBuffer info = new StringBuffer(100);
          if (xmlChecksum == 0L) {
            String s = "Checksum from XML is not set";
            info.append(s + "\n");
            logTrace("WARNING " + s, false);
          }
          if (fileChecksum == 0L) {
            String s = "Checksum from supplied file is not set";
    
            info.append(s + "\n");
            logTrace("WARNING " + s, false);
          }
        }
      } else {
        logTrace("Cannot calculate checksum, header is null", false);
      }
    } else {
      logTrace("Cannot calculate checksum, image is null", false);
    }
  }
  
  private void openPages(String[] urls, int imagePageNumber, boolean isMultiPageDocument) throws jiBurnFailedException, Exception {
    // The flag only selects the log format; the number of URLs decides between a single-file and a
    // multi-file open.
    if (isMultiPageDocument) {
      logMessage(null, "opening file " + urls[0] + " with image page number " + imagePageNumber, true);
    } else {
      String messageInfo = null;
      
      for (int i = 0; i < urls.length; i++) {
        messageInfo = (messageInfo == null ? "" : (messageInfo + ", ")) + urls[i]; //$NON-NLS-1$
      }
      logMessage(null, "opening files " + messageInfo, true);
    }
    
    if (urls.length == 1) {
      this.document.openFile(urls[0], imagePageNumber);
    }
    else{
      this.document.openFiles(urls, imagePageNumber);
    }
        
    // An open that fails throws from checkDocumentOpened with error text set, and the page count
    // is then not refreshed.
    checkDocumentOpened(urls);
    this.documentPageCount = this.document.getDocumentPageCount( true );
    
  }
  
  /**
   * Merges pages into a single image
   * 
   * @param filePaths files to merge
   * @param logWriter writer to log activity to
   * @return path of the merged output file
   */
  public synchronized String mergePages(String[] filePaths, PrintWriter logWriter) throws jiBurnPageMergeFailedException {
    String outFile = null;

    // Error text from an earlier call is cleared before the arguments are checked.
    setErrorText( null );

    if (filePaths == null) {
      setErrorText( ServerSupport.getMessage( 1676, new int[] { 1677 }, clientLanguage, getParentId()) );
      throw new jiBurnPageMergeFailedException(lastErrorText);
    }
    if (filePaths.length == 0) {
      setErrorText( ServerSupport.getMessage( 1676, new int[] { 1678 }, clientLanguage, getParentId()) );
      throw new jiBurnPageMergeFailedException(lastErrorText);
    }

    ProgressTracker monitor = null;

    try {
      Vector verifiedPaths = new Vector();
      // Every null entry is logged with its index. If any entry was null the whole merge is
      // refused; for example 3 paths with one null log "1 filenames were invalid" and throw.
      for (int i = 0; i < filePaths.length; i++) {
        String s = filePaths[i];
        if (s != null) {
          verifiedPaths.addElement(s);
        }
        else {
          logMessage(null, ": ViewONE page merge: Invalid filename specified at index " + i, false);
        }
      }
      if (verifiedPaths.size() != filePaths.length) {
        logMessage(null, ": ViewONE page merge: " + (filePaths.length - verifiedPaths.size()) + " filenames were invalid", false);
        setErrorText( ServerSupport.getMessage( 1679, clientLanguage, getParentId()) );
        throw new jiBurnPageMergeFailedException(lastErrorText);
      }

      filePaths = new String[verifiedPaths.size()];
      for (int i = 0; i < filePaths.length; i++) {
        filePaths[i] = (String)verifiedPaths.elementAt(i);
      }

      // All files are opened starting at page 1 into the shared document, replacing whatever it
      // held.
      document.openFiles( filePaths, 1 );
    
      // The temporary output name uses index 0 and the extension tif inside the burn cache
      // directory.
      outFile = BoolParser.createTempFileName(0, "tif", burnCacheDir);
  
      // The tracker is attached only for the save, and the finally block removes it so that later
      // burns do not receive its events.
      monitor = new ProgressTracker();
      document.getEventDispatcher().addEventSink(monitor);
      
      // Save the images into a new file
      if (document.save(outFile, this.outputProperties)) {
        logMessage(null, ": ViewONE page merge: Pages merged to " + outFile, true);
      }
      else {
        outFile = null;
        logTrace("Save failed", false);
        throw new jiBurnPageMergeFailedException( getMessage( 1101 ));
      }
    }
    catch (Exception e) {
      outFile = null;
      // Merge failures raised above pass through unchanged; any other exception becomes a merge
      // failure with its message.
      if (e instanceof jiBurnPageMergeFailedException) {
        throw (jiBurnPageMergeFailedException)e;
      }
      logMessage(null, ": ViewONE page merge: Merge failed! " + e, true);
      throw new jiBurnPageMergeFailedException(e.getMessage());
    }
    finally {
      if (monitor != null) {
        document.getEventDispatcher().removeEventSink(monitor);
      }
      // Images are closed on every path, so the merged output exists only as the file named by the
      // returned path.
      document.closeImages();
    }

    return outFile;
  }
  
  public int getDocumentPageCount() {
    return this.documentPageCount;
  }
  
  public String getLastErrorText() {
    return lastErrorText;
  }
  
  public static String getErrorText() {
    // Reflects the most recent error from any burner instance, not necessarily this one.
    return errorText;
  }

  public static String unescape(String encoded)
  {
        return BoolParser.unescape(encoded);
  }
  
  
/**
  *
  *  use this method to inform the listener that the burn was successfully completed.
  **/

  public static void sendCompletionOK(OutputStream os) throws IOException
  {
    sendCompletionOK(os, null);

  }
  
/**
  *
  *  use this method to inform the listener that the burn was successfully completed with an additional message.
  **/

  
  public static void sendCompletionOK(OutputStream os, String msg) throws IOException
  {
  // Writes a line of the form "Completion:OK" or "Completion:OK:<encoded message>"; an empty or
  // null message adds no suffix. The stream is closed, so nothing else can follow.
  String msgpart="";
  if(msg!=null && !msg.equals("")) msgpart=":"+encodeField(msg);
	  os.write(("Completion:OK"+msgpart).getBytes());
		os.write("\n".getBytes());
		os.flush();
		os.close();
  }
  
/**
  *
  *  use this method to let the client know the burn did not succeed, with details of the failure.
  **/

  public static void sendCompletionFailed(OutputStream os, String msg) throws IOException
  {
	  // The colon is always written, so a null message gives "Completion:FAILED:" followed by an
	  // empty field. The stream is closed afterwards.
	  os.write("Completion:FAILED".getBytes());
    os.write(":".getBytes());
	  os.write(encodeField(msg).getBytes());
    os.write("\n".getBytes());
    os.flush();
    os.close();
  }
  /**
  *
  *  use this method to let the client know how the burn is progressing.
  **/
  
  public static void sendProgressText(OutputStream os, int percent, String msg) throws IOException
  {
		// Writes "Status:<percent>:<encoded message>" plus a newline, for example "Status:40:"
		// followed by the encoded text. Unlike the completion methods it flushes without closing,
		// so it can be called repeatedly before a final completion line.
		os.write("Status".getBytes());
    os.write(":".getBytes());
    os.write(String.valueOf(percent).getBytes());
		os.write(":".getBytes());
	  os.write(encodeField(msg).getBytes());
    os.write("\n".getBytes());
		os.flush();
  }

  /**
   * Encodes a field for the status protocol; null becomes an empty string.
   */
  protected static String encodeField( String str )  {
    String value;
    
    if( str == null ) {
      value = "";
    } else {
      value = UrlCodec.encode( str );
    }
    
    return value;
  }
  
  /**
   * Releases the document resources held by this burner. 
   */
  public void releaseResources() {
  	// No more work is expected on this burner instance
  	this.burnListener = null;
  	
  	// The document is torn down in this order (close documents, release images, clear caches,
  	// destroy) and then dropped, so later calls find no image.
  	if (this.document != null) {
      document.closeAllDocuments();
  	  document.releaseImages( true);
      document.clearCaches();
      document.destroy();
      this.document = null;
  	}
    
    this.burnCacheDir = null;  	
    
  	// Only a writer installed by the public constructor is detached; the other constructor
  	// installs none.
  	if (this.logWriter != null) {
  	  jiLogManager.setLogWriter( this.getParentId(), null );
  	}
    
    System.gc();
  }

  /**
   * Logs a message prefixed with the stage name, if any.
   * 
   * @param stageName
   * @param message
   * @param extendedLogging
   */
  private void logMessage(String stageName, String message, boolean extendedLogging) {
    if (stageName == null) {
      // A null or empty stage name adds no prefix; otherwise the stage name and one space come
      // before the message.
      stageName = "";
    }
    if (stageName.length() > 0) {
      stageName = stageName + " ";
    }

    logTrace(stageName + message, extendedLogging);
  }
  
  /**
   * Logs an error; when extendedLoggingOnly is set it is only logged if extended logging is on.
   * 
   * @param logDescription
   * @param extendedLoggingOnly
   * @param t
   */
  private void logError( String logDescription, boolean extendedLoggingOnly, Throwable t ) {
    // Errors marked extended-only are logged only when extendedLogging is on; every call in this
    // class passes true. Unlike logTrace, no trace flag is checked.
    boolean logError = this.extendedLogging ? true : !extendedLoggingOnly;

    if ( logError && t != null ) {
      if ( logDescription != null ) {
        jiLogManager.logText( this.parentId, "ViewONE Burner: " + logDescription);
      }
      jiLogManager.logTraceStackTrace( this.parentId, t);
    }
  }
  
  
  private void logTrace( String message, boolean checkExtendedLogging ) {
    // Trace flag 3 is always required. A message marked extended-only also needs extendedLogging,
    // while other messages need nothing more.
    boolean doLogging = this.extendedLogging ? true : !checkExtendedLogging;
    
    if ( doLogging && message != null && jiLogManager.isTrace(3)) {
      jiLogManager.logText( this.parentId, "ViewONE Burner: " + message );
    }
  }
  
  private void reportStage( String stageName, int resourceId, int progressStart, int progressLimit ) {
    // The message is looked up in the client language; a non-empty stage name is placed before it,
    // followed by ": ".
    String message = MessageLookup.getMessage(resourceId, clientLanguage, getParentId());
    if ( stageName == null ) {
      advanceProgress( message, progressStart, progressLimit );
    }
    else {
      if ( stageName.length() > 0 ) {
        advanceProgress( stageName + ": " + message, progressStart, progressLimit );
      }
      else {
        advanceProgress( message, progressStart, progressLimit );
      }
    }
  }
  
  private void advanceProgress( String message, int progress, int totalProgress ) {
    try {
      // With totalProgress 0 the given value is reported as is and the field is untouched.
      // Otherwise it is added to the field and the reported value is capped at totalProgress:
      // progress 95 plus 10 with limit 100 stores 105 and reports 100.
      int percentDone = totalProgress == 0 ? progress : Math.min( this.progress+=progress , totalProgress );
      
      if (percentDone > 100 ) {
        percentDone = 100;
      }
      
      // Any exception from the listener is swallowed so that progress reporting cannot break a
      // burn.
      if ( this.burnListener != null ) {
        this.burnListener.progressUpdate( new ProgressUpdateEvent(this, message, percentDone) );
      }
    }
    catch (Exception ignore) {}
  }
    
  /**
   * Event sink used while parsing and while saving a merge: it turns ImageProcessor progress
   * events into absolute progress updates on this burner, keeping the stage text from the most
   * recent text event.
   */
  private class ProgressTracker implements EventSink {
    
    int maxProgress = 0;
    int lastProgress = 0;
    String stageName = null;
    
    public ProgressTracker() {
    }
    
    public void handleEvent( ProgressEvent event ) {
      
      // The notified marker makes each event count once for this tracker, even when it is
      // delivered more than once.
      if (!event.isNotified(this)) {
        event.setNotified(this);
        
        // Type 4 events are read for their progress value and type 1 events for their text; events
        // from other sources or of other types are ignored.
        if ( event.getType() == 4 && event.getSource() instanceof ImageProcessor) {
          if (event.getProgress() > maxProgress) {
            maxProgress = event.getProgress();
          }
          // A zero value is reported only while the peak so far is 90 or less. Once an event has
          // gone above 90, a later 0 is ignored, so the display does not drop back to zero near
          // the end.
          if ((event.getProgress() != 0) || (maxProgress <= 90)) {
            if ( stageName == null ) {
              stageName = getMessage(269);
            }
            lastProgress = event.getProgress();
            advanceProgress(stageName, event.getProgress(), 0);
          }
        } else if ( event.getType() == 1 && event.getSource() instanceof ImageProcessor) {
          // The new text becomes the stage name for later progress events and is reported at the
          // last known progress value.
          stageName = event.getText();
          advanceProgress( event.getText(), lastProgress , 0 );
        }
      }
    }
  }

  /**
   * Result of parseAnnotations: the parsed annotations (may be null) and the page checksum, where
   * 0 means not set.
   */
  private class ParseResult {
    Annotation annotation;
    long checksum;
  }
  
  /*
   * Adapts progress events to jiBurnerEvents dispatched to a burn listener.
   */
  private class BurnListenerAdapter implements ProgressEventListener {
  
    /**
     * May be null; both callbacks then do nothing.
     */
    private jiBurnerListener listener;
    
    private BurnListenerAdapter( jiBurnerListener listener ) { 
      this.listener = listener; 
    }

    @Override
    public void progressUpdate( ProgressUpdateEvent ev ) {
      if ( this.listener != null ) {
        this.listener.burnUpdate( 
            new jiBurnerEvent( ev.getSource(), ev.getMessage(), ev.getPercent() )
        );
      }
    }

    @Override
    public void stageProgress(String stageName, int subStageNumber, int subStages, int progressStart, int progressLimit) {
      if ( this.listener != null ) {
        String formattedStageName = "";
        if ( stageName != null && stageName.length() > 0 ) {
          formattedStageName = stageName + ": ";
        }
        
        int percentDone = 0;
        // A negative sub-stage or fewer than one sub-stage reports the limit. Otherwise the first
        // sub-stage reports the start, the last reports the limit, and the ones between are
        // interpolated with integer division: start 10, limit 90, 5 sub-stages and sub-stage 3
        // give 80/4*3 + 10 = 70.
        if ( subStageNumber < 0 || subStages < 1 ) {
          percentDone = progressLimit;
        }
        else if ( subStageNumber == 1 ) {
          percentDone = progressStart;
        }
        else if ( subStageNumber == subStages ) {
          percentDone = progressLimit;
        }
        else {
          percentDone = (progressLimit - progressStart) / (subStages - 1) * subStageNumber + progressStart;
        }
        
        if ( percentDone > 100 ) {
          percentDone = 100;
        }
        // With more than one sub-stage, the caller's stage name is replaced by a per-sub-stage
        // label built from the sub-stage number.
        if ( subStages > 1 ) {
          formattedStageName = MessageLookup.getMessage(1689, new String[] {Integer.toString(subStageNumber)}, jiBurner.this.clientLanguage, jiBurner.this.getParentId() );
        }
        
        String message = MessageLookup.getMessage(1078, new String[] {formattedStageName}, jiBurner.this.clientLanguage, jiBurner.this.getParentId() ); // Burning Image...
        
        progressUpdate( new ProgressUpdateEvent(this, message, percentDone) );
      }
    }
  }
  
  /**
   * Parses the annotations XML for the given page and reads its checksum.
   */
  private ParseResult parseAnnotations(String xml, int imagePageNumber, int documentPageNumber, String stageName, int progressStart, int progressLimit) throws jiBurnFailedException {
    ParseResult pr = new ParseResult();
    try {
      // The tracker passed to the parser reports parse progress as absolute values through
      // advanceProgress.
      reportStage(stageName, 1076, progressStart, progressLimit);
      logTrace("parsing XML...", false);
      
      ProgressTracker pt = new ProgressTracker();
      
      BurnSpecParser bsp = new BurnSpecParser(this.document, pt);
      pr.annotation = (Annotation)bsp.parseAnnotations(documentPageNumber, xml);
      
      // The image page is stamped on each annotation only for page burns; whole-document burns
      // (document page -1) leave the parsed values.
      if (( pr.annotation != null ) && documentPageNumber != -1) {
        // set image page number on all annotations:
        int num = pr.annotation.getCount();
        for(int i=0; i<num; i++){
          AnnotationItem an = pr.annotation.get(i);
          an.setImagePage(imagePageNumber);
          if (jiLogManager.isTrace(3)) {
            jiLogManager.logText(getParentId(), "Burner: Annotation on imagePageNumber=" + imagePageNumber + ", documentPageNumber=" + documentPageNumber);
          }
        }
      }
      // The checksum is read from the parsed XML for the same document page and later compared by
      // verifyChecksum.
      pr.checksum = bsp.getCrc( documentPageNumber );
      logTrace("parsed XML...", false);
      
      return pr;
    } 
   
    catch (Exception e) {
      logError(null, true, e);
      logTrace("parse failed (" + e.toString() + ")", false);
      // Any parse exception is rethrown as a jiBurnFailedException whose message starts with
      // "Annotation parse error:", using toString when the exception has no message.
      String msg = e.getMessage();
      if (msg == null) {
        msg = e.toString();
      }
      throw new jiBurnFailedException("Annotation parse error:" + msg);
    }
    
  }
  
  private void setErrorText(String text) {
    lastErrorText = text;
    errorText = text;
  }
  public String getOpenError() {
    return this.document.getOpenError();
  }

  public String getParentId() {
    return this.parentId;
  }


  public void setZoom(double newzoom) {
    this.zoom = newzoom;
  }

  public void setRotation(int newrotation) {
    this.rotation = newrotation;
  }

  public void setHighMemTrigger(long highMemTrigger) {
    // The value is stored as given and reaches the toolkit on the next burn.
    if (highMemTrigger < DEFAULT_HIGHMEMORY_TRIGGER) {
      this.highMemTrigger = highMemTrigger;
    } else {
      this.highMemTrigger = highMemTrigger;
    }
  }
  
  public void setAnnotationFile(String annotationFile) {
    if (isImageInitialised()) {
      document.setAnnotationFile((Object)annotationFile);
    }
  }
  
  public void openPageArray(String[] filepaths, int page)
      throws Exception {

    // A null or empty array, or a missing document, makes this a silent no-op. Otherwise all files
    // are opened, an open failure throws with error text set, and then the page is selected.
    if (filepaths != null && filepaths.length > 0 && isImageInitialised()) {
      document.openFiles(filepaths, page);
            
      checkDocumentOpened( filepaths );
      this.document.setPage( page );
    }
  }
  
  public void openFile(String path, int imagePage) throws Exception {
    
    // The file stays open afterwards so that burn, burnPage or burnSelected can act on it.
    if (isImageInitialised()) {
      document.open(path);
      openSingleFile(path);
      this.document.setPage( imagePage );
    }
  }

  public void closeDocument() {
    
    if ( this.document != null ) {
      this.document.closeDocument();
    }
  }  
  
  public void burn(String xml) throws jiBurnFailedException {

    try {
      // Burns the already open document in full with the given XML. A null result, for example
      // when unlicensed, becomes a failure with message 1060, and every exception is rewrapped
      // keeping only its message.
      String outputFile = burnAnnotationFiles(null, null, -1, xml, false);

      if (outputFile == null) {
        throw new jiBurnFailedException(getMessage(1060));
      }
    }
    catch (Exception e) {
      throw new jiBurnFailedException( e.getMessage() );
    }
  }

  public void burnPage(String xml) throws jiBurnFailedException  {

    try {
      // Burns only the document's current page, as set through setPage or the open methods.
      String outputFile = burnAnnotationFiles(null, null, this.document.getPage(), xml, false);
      if (outputFile == null) {
        throw new jiBurnFailedException(getMessage(1060));
      }
    }
    catch (Exception e) {
      throw new jiBurnFailedException( e.getMessage() );
    }
  }

  public final long getRenderedImageChecksum() {
    try {
      // -1 signals any failure, including a missing document.
      return this.document.getRenderedImageChecksum();
    }
    catch (Exception ignore) {
      return -1;
    }
  }

  public void setPage(int pageNumber) {

    if (isImageInitialised()) {
      try {
        // Page errors are ignored, so an invalid page leaves the current page unchanged.
        this.document.setPage( pageNumber );
      }
      catch (Exception ignore) {
      }
    }
  }

  public int getPage() {

    if (isImageInitialised()) {
      return this.document.getPage();
    }
    else {
      return -1;
    }
  }

  public int getNumPages() {

    if (isImageInitialised()) {
      return this.document.getNumPages();
    }
    else {
      return -1;
    }
  }

  public void burnSelected(String xml) throws jiBurnFailedException {

    try {
      // Limits the burn to the pages marked through setPageSelected.
      String outputFile = burnAnnotationFiles(null, null, -1, xml, true);

      if (outputFile == null) {
        throw new jiBurnFailedException(getMessage(1060));
      }
    }
    catch (Exception e) {
      throw new jiBurnFailedException( e.getMessage() );
    }
  }

  public void clearPageSelection() {
    if (isImageInitialised()) {
      this.document.clearPageSelection();
    }
  }

  public void setPageSelected(int pageNumber, boolean on) {
    if (isImageInitialised()) {
      this.document.setPageSelected( pageNumber, on );
    }
  }

  public boolean getPageSelected(int pageNumber) {
    if (isImageInitialised()) {
      return this.document.isPageSelected( pageNumber );
    }
    return false;
  }

  /**
   * Sets a property through the document's configuration by adding a parameter source for it.
   * 
   * @param key
   *            [required] the name of the property
   * @param value
   *            [required] the new setting of the property
   * @return true when the property was passed on to the open document
   */
  public final boolean setProperty(final String key, final String value) {
    boolean okay = false;
    
    if (isImageInitialised()) {
      logTrace("Setting on the server the property " + key + " with value " + value, false);
      // Each call adds another parameter source that answers only this key, compared
      // case-insensitively with English rules, so "Zoom" also matches "ZOOM"; all other names get
      // null. Sources from earlier calls stay registered.
      document.getConfig().addParameterSource(new ProgressListener() {
        public String getParameterWithDefault(String name, String defaultValue) {
          return name.toLowerCase(Locale.ENGLISH).equals(key.toLowerCase(Locale.ENGLISH)) ? value : null;
        }
      });
      okay = true;
    }
    
    return okay;
  }

  /**
   * Gets the current value of a document property.
   * 
   * @param key
   *            [required] the name of the property required
   * @return the string value associated with it, or null if the property is unknown or no document exists
   */
  public final String getProperty (String key) {
    // An unknown key, or no document, gives null.
    PropertyAccessor property = DocumentFlags.findProperty(key);
    
    if (property != null && isImageInitialised()) {
      logTrace("Retrieving the property " + key, false);
      return property.getValue(this.document.getConfig());
    }
    
    return null;
  }  
  
  
  public void setDocumentConfig(Hashtable map) {
    // Checks the document directly, so unlike the setters above no error text is recorded when it
    // is missing.
    if (document != null) {
      this.document.getConfig().setConfig(map);
    }
  }
  
  public void setDocumentParameters(BurnParameters params) {
    if (isImageInitialised()) {
      this.document.setDocumentParameters(params);
    }
  }
  
  public void log ( String message ) {
    // Messages logged through this logger interface are extended-only, so they appear only when
    // extended logging and trace flag 3 are both on.
    logTrace( message, true );
  }
  
  public void log (String message, Throwable t) {
    // The throwable's text needs only trace flag 3, while the message itself is extended-only.
    logTrace( t.toString(), false );
    logTrace( message, true ); 
  }
  
  public void resetConfigurationDefaults() {
    if (this.document != null) {
      this.document.getConfig().resetConfig((Hashtable) null);
    }
  }
  /***
   * sets the localisation for the burner
   */
  public void setClientLanguage(String lang){
    this.clientLanguage = lang;
  }
  
  private void openSingleFile(String path)throws Exception {
    checkDocumentOpened( new String[] {path} );
  }

  /**
   * Checks whether the document opened successfully, throwing an appropriate exception if it did not
   * @param paths the paths used to open the document
   * @throws Exception if the document did not open successfully
   */
  private void checkDocumentOpened( String[] paths ) throws Exception {
    // The toolkit's open error takes priority. Otherwise the message names no file, the single
    // path, or the paths formatted as one string. Error text uses the client language while the
    // log uses English, and in each case an Exception is thrown.
    if (!this.document.isOpened()) {
      String target = null;
      
      if (paths == null || paths.length == 0) {
        target = null;
      }
      else if (paths.length == 1) {
        target = paths[0];
      }
      else {
        target = ArrayFormatter.format(paths);
      }
      
      String docErrText = this.document.getOpenError();
      if (docErrText != null) {
        setErrorText( docErrText );
        logTrace( lastErrorText, false );
        throw new Exception( ServerSupport.getMessage( 1685, new String[] { docErrText }, clientLanguage, getParentId()) );
      }
      else if (target == null) {
        setErrorText( ServerSupport.getMessage( 1676, new int[] { 1677 }, clientLanguage, getParentId()) );
        logTrace( ServerSupport.getMessage( 1676, new int[] { 1677 }, "en", getParentId()), false );
        throw new Exception(lastErrorText);
      }
      else {
        String[] msgParams = new String[] { target };
        
        setErrorText( ServerSupport.getMessage( 1676, msgParams, clientLanguage, getParentId()) );
        logTrace( ServerSupport.getMessage( 1676, msgParams, "en", getParentId()), false );
        throw new Exception(lastErrorText);
      }
    }
  }
  
  public boolean isImageInitialised() {
    boolean initialised = true;
    // A missing document records message 1813 as error text; a present document leaves earlier
    // error text unchanged.
    if (document == null) {
      setErrorText( ServerSupport.getMessage( 1813, clientLanguage, getParentId() ) );
      initialised = false;
    }
    return initialised;
  } 

  /**
   * Adapts a PrintWriter to the log manager's writer interface, writing plain text lines and stack
   * traces to it without extra formatting.
   */
  private class PrintWriterLogWriter implements jiLogWriter {

    private PrintWriter writer;

    public PrintWriterLogWriter( PrintWriter writer ) {
      this.writer = writer;
    }

    public boolean createFormattedMessage() {
      return false;
    }

    public void logStackTrace( Throwable t ) {
      t.printStackTrace( writer );
    }

    public void logText( String text ) {
      writer.println( text );
    }
  }

}
