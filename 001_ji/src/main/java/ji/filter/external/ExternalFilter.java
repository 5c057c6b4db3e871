/*
 * Adapts a decoder class named by an ExternalFilterHost to the base filter's detect, render,
 * search and close steps. The decoder is created lazily by loadDecoder after installLibraries has
 * installed and verified the host's libraries, and it is then shared by all later calls;
 * detectFormat, generateImage and writeOutput each call loadDecoder first. generateImage opens the
 * file and sizes a PageBitmap from the decoder's page size and rotation at a resolution that a
 * memory budget can lower. writeOutput then renders that page band by band into one reused buffer
 * and passes each band to a BandRenderer. closeOutput closes the decoder, releases the host and
 * closes the cached data source.
 */
package ji.filter.external;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.util.ArrayList;
import java.util.Hashtable;

import ji.conversation.Conversation;
import ji.conversation.control.ConversationControl;
import ji.document.DocumentModel;
import ji.document.DocumentFlags;
import ji.filter.Availability;
import ji.filter.Closeable;
import ji.filter.ConversionRequest;
import ji.filter.Decoder;
import ji.filter.FilterCallbacks;
import ji.filter.FilterConfig2;
import ji.filter.FilterContext;
import ji.filter.FilterHelper;
import ji.filter.FilterObserver;
import ji.filter.FontRecording;
import ji.filter.BaseFilter;
import ji.filter.RasterFilter;
import ji.filter.RenderHints;
import ji.filter.SearchCapable;
import ji.filter.TextBox;
import ji.filter.search.SearchDecoder;
import ji.filter.search.SearchRequest;
import ji.filter.search.SearchContext;
import ji.image.PageBitmap;
import ji.image.BandRenderer;
import ji.image.ImageRenderer;
import ji.io.ConfigReader;
import ji.io.DataSource;
import ji.io.FileManager;
import ji.io.FilterException;
import ji.logging.jiLogger;
import ji.res.LicenseChecker;
import ji.res.MessageLookup;
import view.util.ContextUtil;
import view.util.BoolParser;
import view.util.EnvironmentCheck;
import ji.v1event.ProgressEvent;
import ji.v1event.EventSink;

import startji.logging.jiLogManager;

/**
 * Runs a filter whose decoder class and libraries are supplied by an
 * external filter host.
 */
public class ExternalFilter extends BaseFilter implements Closeable, SearchCapable, jiLogger, Availability {

  /**
   * Supplies the decoder class, libraries, resolution and memory limit, and is released in
   * closeOutput.
   */
  private ExternalFilterHost config;
  /**
   * Null until loadDecoder succeeds; the search methods that test instanceof return nothing before
   * detection or rendering has loaded it.
   */
  protected Decoder decoder;
  /**
   * When set through setLogger, both log methods send their messages here instead of to
   * jiLogManager.
   */
  protected jiLogger logger = null;
  private boolean initialized = false;
  /**
   * Opened by generateImage on first use, reused for later pages and closed in closeOutput.
   */
  DataSource rafData;

  public ExternalFilter(ExternalFilterHost filter) {
    this.config = filter;
  }

  @Override
  public String getFilterName() {
    return config.getName();
  }
  
  @Override
  @SuppressWarnings({"unchecked", "rawtypes"})
  protected PageBitmap generateImage(ConversionRequest request) throws Exception {
    boolean bDownloadFonts = true;
    loadDecoder(request.eventSink, request.document);
    if (decoder instanceof FontRecording) {
      FilterHelper.downloadFonts(request, context, bDownloadFonts ? this : null);
    }
    
    // Request type 6 is sized like a normal render even when it is marked as a preview.
    boolean bPreviewSize = request.preview && request.requestType != 6;

    // Font recording needs both the FONT_RECORDING flag and a decoder with callbacks; in any other
    // case only a log line is written.
    if (DocumentFlags.isEnabled(context, DocumentFlags.FONT_RECORDING) && decoder instanceof FilterCallbacks) {
      ((FilterCallbacks)decoder).recordFonts(request.fileName, context, BoolParser.getServerPath());
    }
    else { 
      log("PDF font recording disabled");
    }
    
    Object oPagePointer = null;
    
    // Only the first call opens request.fileName; later calls reuse the open source until
    // closeOutput nulls it.
    if (rafData == null) {
      rafData = new DataSource(request.fileName, false, false, 0, false, context);
    }
    
    log("Opening " + request.fileName);
    // When the decoder cannot open the file, the method logs and returns null instead of throwing.
    if (decoder.open(request.fileName, rafData)) {
      PageBitmap bmp = new PageBitmap();
      bmp.sourceInfo = decoder.getDocumentInfo();
      // Sets the page count and pageNumber on bmp, so the page must be read from bmp after this
      // call.
      applyPageSettings(decoder, request.pageNumber, request.parameter, bmp, request.document.isFirstPageOnly());      
      int iPageNum = bmp.pageNumber;
      int iRotate = decoder.getRotation(iPageNum);
      
      // At 90 or 270 degrees the sides swap, so a 612 by 792 page rotated 90 becomes 792 wide and
      // 612 high.
      if (iRotate != 90 && iRotate != 270) {
        bmp.setWidth((int)decoder.getPageWidth(iPageNum));
        bmp.setHeight((int)decoder.getPageHeight(iPageNum));
      } else {
        bmp.setHeight((int)decoder.getPageWidth(iPageNum));
        bmp.setWidth((int)decoder.getPageHeight(iPageNum));
      }
      
      // The unscaled size is kept as the 72 dpi base, and writeOutput later divides the scaled
      // width by baseWidth to get its zoom.
      bmp.baseWidth = bmp.getWidth();
      bmp.baseHeight = bmp.getHeight();
      bmp.baseXResolution = 72.0;
      bmp.baseYResolution = 72.0;
      
      ConfigReader cr = new ConfigReader(context);
      
      // Fixed at 24, so the memory branch always counts 4 bytes per pixel and doubles the limit.
      int iPixelDepth = 24;
      
      boolean bUseMemLimit = cr.getBoolean(BoolParser.USE_MEMORY_LIMIT);
      double dStart = getTargetResolution();
      // Previews render at a fixed 36 dpi, half the base, so a 612 by 792 page becomes 306 by 396.
      if (bPreviewSize) {
        dStart = 36.0;
        bmp.setWidth((int)Math.ceil(bmp.getWidth() / 72.0 * dStart));
        bmp.setHeight((int)Math.ceil(bmp.getHeight() / 72.0 * dStart));
        bmp.setXResolution(dStart);
        bmp.setYResolution(dStart);
      }
      else if (bUseMemLimit) {
        //calculate size of image
        int iImageWidth = (int)(bmp.getWidth() / 72.0 * dStart);
        int iImageHeight = (int)(bmp.getHeight() / 72.0 * dStart);
        
        //compare the bitmap size with the configured memory limit
        long iMaxMemory = cr.getLong(BoolParser.MAX_MEMORY);
        long iBitmapSize = (int)Math.ceil((double)(iImageWidth)) * (int)Math.ceil((double)(iImageHeight));
        if (iPixelDepth > 8) {
          iBitmapSize *= 4;
          iMaxMemory *= 2;
        }
        
        // Dividing the dpi by the square root of the overshoot shrinks the area by the whole
        // overshoot. At 300 dpi a 612 by 792 page is 2550 by 3300 pixels, or 33,660,000 bytes.
        // Against a limit of 10,000,000, doubled to 20,000,000, the ratio is 1.683 and its root
        // about 1.297, which gives 231 dpi.
        if (iBitmapSize > iMaxMemory) {
          double scaleFactor = (double)iBitmapSize / iMaxMemory;
          scaleFactor = Math.sqrt(scaleFactor);
          
          //reduce the resolution so that the bitmap fits the limit
          int iNewHorizontalDPI = (int)Math.round(dStart / scaleFactor);
          dStart = iNewHorizontalDPI;
        }
        
        bmp.setWidth((int)Math.ceil(bmp.getWidth() / 72.0 * dStart));
        bmp.setHeight((int)Math.ceil(bmp.getHeight() / 72.0 * dStart));
        bmp.setXResolution(dStart);
        bmp.setYResolution(dStart);
        
      }
      else {
        bmp.setWidth((int)Math.ceil(bmp.getWidth() / 72.0 * dStart));
        bmp.setHeight((int)Math.ceil(bmp.getHeight() / 72.0 * dStart));
      }
      // Runs after every branch, so the plain branch gets its resolution only here.
      bmp.setXResolution(dStart);
      bmp.setYResolution(dStart);
      bmp.layout = decoder.getLayout();
      bmp.bitsPerSample = 8;
      bmp.colorFormat = 3;
      bmp.bitDepth = 24;
      bmp.properties = new Hashtable();
      // The file id comes from the request's data source name, not from rafData.
      bmp.fileId = DataSource.getFileId(request.dataSource.getName(), context);
      bmp.fileName = request.fileName;
      bmp.setImageType(5);
      
      bmp.documentType = decoder.getDocumentType();
      bmp.documentInfo = decoder.getDocumentInfo();
      
      return bmp;
    }
    else {
      log("Unable to open file");
    }

    return null;
  }
  
  /**
   * Synchronized, and it returns at once once a decoder exists, so libraries are installed and the
   * class is created only by the first successful call. A failed call leaves decoder null, and the
   * next call tries again.
   */
  private synchronized void loadDecoder(EventSink eventSink, DocumentModel oDoc) throws Exception {
    if (decoder != null) {
      return;
    }
    
    log("Installing libraries");
    installLibraries(eventSink, oDoc);
    
    Object oDecoder;
      
    log("Creating decoder");
    try {
      oDecoder = BoolParser.createInstance(config.getDecoderClass(), context);
      // An object that is not a Decoder is dropped, which leaves decoder null and leads to the
      // exception below.
      if (oDecoder instanceof Decoder) {
        // The decoder is given a Context owned by the host filter and labelled with the host's
        // file info.
        Context ctx = new Context(config.getHostFilter());
        ctx.label = config.getFileInfo();
        ((Decoder)oDecoder).initialize(ctx);
        decoder = (Decoder)oDecoder;
      }
    } catch (Throwable thr) {
      log("Decoder creation failed", thr);
      throw new Exception(thr);
    }
    
    if (decoder == null) {
      throw new Exception("Unable to create renderer");
    }
  }
  
  /**
   * Expects request.bitmap to be the PageBitmap sized by generateImage. Its page is rendered into
   * request.renderer in horizontal bands whose height comes from the host memory limit, and
   * progress is reported along the way.
   */
  @Override
  @SuppressWarnings({"rawtypes", "unchecked"})
  public void writeOutput(ConversionRequest request) throws Exception {
    loadDecoder(request.eventSink, request.document);
    
    try {
      String sTargetFmt = request.bitmap.fileName;
      
      // This one event object is reused for every progress value, from "0" through each band to
      // "100".
      ProgressEvent pevt = new ProgressEvent(this, 23, "0");
      
      EventSink sink = request.eventSink;
      
      if (sink != null) {
        pevt.setValue("0");
        sendEvent(sink, pevt, request);
      }
      
      try {
        PageBitmap bmp = request.bitmap;
        int iPageNum = bmp.pageNumber;
        DocumentModel oDoc = request.document;
        ImageRenderer renderer = request.renderer;
        // Zoom is the scaled width over the 72 dpi base, so a 2550 pixel wide bitmap with a base
        // of 612 gives about 4.167.
        double dZoom = (double)bmp.getWidth() / bmp.baseWidth;
        log("Scale Factor = " + dZoom);
        
        
        int iVClipSize = 0;
        int iVClipStart = iVClipSize;                
        // Starts as the bytes in one scaled row at 4 bytes per pixel, and is used only to turn the
        // memory limit into base rows per band.
        int iBandSize  = (int)(4 * bmp.baseWidth * dZoom);
        
        // Base rows per band: a limit of 10,000,000 divided by zoom 4.167 and by 10,200 bytes per
        // row gives 235, and the clamp below keeps this between 1 and baseHeight.
        int iBands = (int)((double)config.getMemoryLimit() / dZoom / (double)iBandSize);
        double iFinalScaling = 0.0;
        double iScalingSteps = 0.0;
        int iReducedBands = 0;
        
        if (iBands < 1) {
          iBands = 1;
        } else if (iBands > bmp.baseHeight) {
          iBands = bmp.baseHeight;
        }
        
        // Converted back to pixel rows, 235 base rows at zoom 4.167 make a band 979 pixels high.
        iBandSize = (int)((double)iBands * dZoom);
        // Number of full bands: a baseHeight of 792 with 235 rows per band gives 3.
        int iLimit = bmp.baseHeight / iBands;
        log("Band count: " + iLimit + ", band size: " + iBandSize);
        // The percent per band is computed before any partial last band is added, so 3 full bands
        // give steps of 33.3.
        double iModStep  = 100.0 / (double)iLimit;
        
        // Announce which page is being rendered.
        sendEvent(sink, new ProgressEvent(this, 9, MessageLookup.formatMessage(1727, context, new Object[] {oDoc.getPageLabel(iPageNum, null)}), 0), request);

        // pageHeight adds up the band heights so that any shortfall against the bitmap height can
        // be spread over the bands.
        int pageHeight = (iLimit * iBandSize);
        // A remainder of base rows adds one partial band: 792 - 3*235 = 87 rows, about 362 pixels,
        // which gives 4 bands and a total of 3299 pixels.
        boolean extraBand = (bmp.baseHeight % iBands != 0);
        if (extraBand) {
          pageHeight += ((int)((bmp.baseHeight - iLimit * iBands) * dZoom));
          iLimit++;
        }

        // Truncation leaves pageHeight short of the bitmap (3299 against 3300), so every band
        // grows by one row, and iScalingSteps becomes (3299 + 4 - 3300) / 4 = 0.75.
        if (pageHeight < bmp.getHeight()) {
          iBandSize++;
          iScalingSteps = (double)(pageHeight + iLimit - bmp.getHeight()) / iLimit;
        }
            
        // One band buffer, as wide as the bitmap and one band high, is cleared and redrawn for
        // every band.
        BufferedImage bi = new BufferedImage(bmp.getWidth(), iBandSize, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = null;
        
        try {
          renderer.setSize(bmp.getWidth(), bmp.getHeight());
          renderer.initialize(4, false);
          BandRenderer br = new BandRenderer(context, oDoc, bmp, null, bi.getSource(), 0, iVClipStart, bi.getWidth(), bi.getHeight() - iVClipSize, 0, renderer, 1);
          
          try {
            
            Rectangle clipRect = new Rectangle(0, 0, bmp.getWidth(), iBandSize);
            // preparePage runs once before the loop, and endRender runs once in the finally block,
            // even after a failure.
            decoder.preparePage(iPageNum, (float)dZoom);
            
            int iDetailInfo = -1;
            
            // Stops early when isCancelled reports the bitmap cancelled; the finally block still
            // ends rendering and sends 100.
            for (int band = 0; band < iLimit && !isCancelled(bmp, context); band++) {
              int iH = iBandSize;
              // A band that would run past the bottom of the bitmap gets a smaller clip height.
              if (iBandSize * (band + 1) > bmp.getHeight()) {
                iH = bmp.getHeight() - iBandSize * band + 1;
              }

              clipRect.height = iH;
              g = bi.createGraphics();
              g.setColor(Color.white); // clear out the old data
              g.fillRect(0, 0, bmp.getWidth(), iBandSize + 1);
              
              //must apply detail info so that it can effect the rendering of the next band
              if (iDetailInfo > 0) {
                g.setRenderingHint(RenderHints.DETAIL_LEVEL, new Integer(iDetailInfo));
              }
              
              br.beginBand();
              // Shifts the page up so the rows of this band land at the top of the buffer: by the rows
              // written so far, one fewer for each band written a row short.
              g.translate(0, -(iBandSize * band - iReducedBands));
              decoder.renderPage(g, iPageNum, (float)dZoom, clipRect);
              
              //reads back the detail level left by the decoder
              Integer iValue = (Integer)g.getRenderingHint(RenderHints.DETAIL_LEVEL);
              iDetailInfo = (iValue != null) ? iValue.intValue() : -1;
              
              boolean abort = br.processBand(0L, true);
              
              // Progress is the band index times the step, so 3 full bands plus a partial one
              // report 0, 33.3, 66.7 and 100.
              pevt.setValue(Double.toString(band * iModStep));
              
              sendEvent(sink, pevt, request);
              
              // An abort is ignored when the error mask holds nothing but the ERROR bit or nothing
              // but the ABORT bit; any other mask, such as both bits together, ends the loop.
              if (abort) {
                if ((br.getErrorMask() | ImageObserver.ERROR) == ImageObserver.ERROR) {
                  abort = false;
                } else if ((br.getErrorMask() | ImageObserver.ABORT) == ImageObserver.ABORT) {
                  abort = false;
                }
              }
              if (abort) {
                break;
              }
              // iFinalScaling grows by 0.75 per band in the example, and a band is written one row
              // short whenever its whole part rises. Bands 0 and 1 are therefore written with 980
              // rows and bands 2 and 3 with 979, and iReducedBands counts the short bands for the
              // translate above.
              if (iScalingSteps > 0) {
                // calc number of pixels to keep the same, rounds down so always needs one more band
                if ((int)iFinalScaling > (int)(iFinalScaling - iScalingSteps)) {
                  br.writeBand(iVClipSize, iBandSize - 1);
                  iReducedBands++;
                } else {
                  br.writeBand(iVClipSize, iBandSize);
                }
              } else {
                br.writeBand(iVClipSize, iBandSize);
              }
              
              iFinalScaling += iScalingSteps;
              
              // Each band gets its own Graphics2D, disposed here; after an exception the outer
              // finally disposes the last one.
              g.dispose();              
            }
            
            if (br.hasColor()) {
              bmp.bitDepth = 24;
            }
          } catch (Throwable e) {
            log(null, e);
            throw new FilterException(e.getMessage());
          } finally {
            // Runs after success, failure or cancellation alike: it ends rendering, frees the
            // buffer, disposes the band renderer and reports 100.
            decoder.endRender();
            if (bi != null) {
              bi.flush();
              bi = null;
            }
            
            if (br != null) {
              br.dispose();
            }
            
            if (bmp.bitDepth > 1) {
              renderer.finish();
            }
            
            if (sink != null) {
              pevt.setValue("100");
              sendEvent(sink, pevt, request);
            }
          }
        }
        finally {
          if (g != null) {
            g.dispose();
          }
        }
      } finally {
        log("Finished Filling Dib");
        
        // This closing event is sent after every render, whether it succeeded or not.
        sendEvent(sink, new ProgressEvent(this, 10), request);
      }
    }
    
    catch (Exception e) {
      // Exceptions are reported to the log manager and then rethrown to the caller.
      jiLogManager.handleException(context, e);
      throw e;
    }
    
  }

  @Override
  public void closeOutput(PageBitmap oBM, DocumentModel oDoc) {
    // Subclasses that implement RasterFilter keep their decoder, host and data source open here.
    if (this instanceof RasterFilter) {
      return;
    }
    if (decoder != null) {
      decoder.close();
    }
    if (config != null) {
      config.release();
    }
    try {
      // Nulling rafData makes the next generateImage open the file again.
      if (rafData != null) {
        rafData.close();
        rafData = null;
      }
    } catch (Exception e1) {
      log("", e1);
    }
  }
  
  @Override
  public int[] getPageOffsets(DataSource rafSource, PageBitmap biList, String sMIMEType) throws Exception {
    return null;
  }
  
  @Override
  public void searchPage(SearchRequest sSearchData, DocumentModel oDoc, SearchContext searchContext, PageBitmap bm, String sMIMEType, int iPageNum) throws Exception {
    // Search is handed on only when the decoder supports it; otherwise nothing happens.
    if (decoder instanceof SearchDecoder) {
      ((SearchDecoder)decoder).search(sSearchData, searchContext);
    }
  }
  
  public String[] searchText(int x0, int y0, int x1, int y1, int iPage) {
    // Element 0 holds the text that getText returns with true and element 1 the text with false;
    // both stay null when the decoder cannot search.
    String[] sLines = new String[2];
    if (decoder instanceof SearchDecoder) {
      sLines[0] = ((SearchDecoder)decoder).getText(x0, y0, x1, y1, iPage, true);
      sLines[1] = ((SearchDecoder)decoder).getText(x0, y0, x1, y1, iPage, false);
    }
    return sLines;
  }
  
  /**
   * Casts the decoder directly, so it must already be a SearchDecoder. The box that contains the
   * start point is changed in place through setBounds.
   */
  public ArrayList<TextBox> getTextBoxesInArea(int iPage, int x0, int y0, int x1, int y1, boolean bOneRow) {
    Point start = new Point(x0, y0);
    Point end = new Point(x1, y1);
    // Assumes x1 >= x0 and y1 >= y0, since the width and height are taken as plain differences.
    Rectangle clip = new Rectangle(x0, y0, x1 - x0, y1 - y0);
    
    ArrayList<TextBox> results = new ArrayList<TextBox>();
        
    int rowNumber = 0;
    
    ArrayList<TextBox> words = ((SearchDecoder)decoder).getTextBoxes(iPage);
    for (TextBox box : words) {
      Rectangle boxRect = box.getBounds();
      
      // Check if the box is within our clip area.
      if (!(clip.intersects(boxRect)) && !(clip.contains(boxRect))) {
        continue;
      }
      
      // Trim the box that contains the start point so that it begins there.
      if (boxRect.contains(start)) {
        Rectangle textRect = box.getBounds();
        
        // For example, a box at x 100 that is 50 wide becomes x 120 and 30 wide for a start x of
        // 120, keeping its right edge.
        int xAdjust = start.x  - textRect.x;
        textRect.x = start.x;
        textRect.width -= xAdjust;
        
        box.setBounds(textRect);
      }
      
      rowNumber++;
      results.add(box);
      
    }
    return results;
  }
    
  @Override
  public boolean supportsSearch() {
    // False until loadDecoder has created a decoder.
    return (decoder instanceof SearchDecoder);
  }

  @Override
  public boolean isAvailable() {
    return config.isAvailable();
  }

  /**
   * iDefaultPage is the default page and oPageNum an optional override. A number selects that page
   * and reports one page. A non-number with bCairo selects page 1. Failures are ignored.
   */
  private final void applyPageSettings(Decoder decoder, int iDefaultPage, Object oPageNum, PageBitmap bm, boolean bCairo) {
    int iSelectedPage = iDefaultPage;
    
    // The page count is read before the null check below, so decoder must already be non-null
    // here.
    bm.setPageCount(decoder.getPageCount());
    
    try {
      bm.pageSelected = false;
      
      if (decoder != null) {
        if (oPageNum != null)
        {
          if (BoolParser.isNumber(oPageNum, context)) {
            // A result of -1 leaves the page unselected and the default page in use.
            int iPageNum = BoolParser.toInt(oPageNum, -1, context);
            bm.pageSelected = iPageNum != -1;
            if (bm.pageSelected) {
              iSelectedPage = iPageNum;
              bm.setPageCount(1);
            }
          }
          else {
            try {
              if (bCairo) {
                iSelectedPage = 1;
                bm.pageSelected = true;
              }
            } catch (Exception ignored) {
            }
          }
        }
        
        // Caps the page at the page count, so page 9 of a 5 page document becomes page 5; a low or
        // negative number is not raised.
        iSelectedPage = Math.min(iSelectedPage, decoder.getPageCount());
      }
      
    } catch (Exception e) {
    }
    
    bm.pageNumber = iSelectedPage;
    
    // requestedPage keeps the caller's default even when another page was selected.
    bm.requestedPage = iDefaultPage;
  }
  
  @Override
  public int getTargetResolution() {
    // Falls back to the shared default when the host is unavailable, and setTargetResolution
    // likewise ignores its value in that case.
    if (isAvailable()) {
      return config.getDpi();
    } else {
      return BoolParser.DEFAULT_RESOLUTION;
    }
  }
    
  @Override
  public void setTargetResolution(int iRes) {
    if (isAvailable()) {
      config.setDpi(iRes);
    }
  }
  
  /**
   * Sends the event to the sink, except for batch and preview requests.
   */
  protected final void sendEvent(EventSink sink, ProgressEvent pe, ConversionRequest request) {
    if (request == null) {
      return;
    }
    
    if (request.batch || request.preview) {
      return;
    }
    
    if (sink != null) {
      sink.fireEvent(pe);
    }
  }
  
  /**
   * Messages are dropped unless trace level 30 is on, even when a custom logger is set.
   */
  public void log(String sMessage) {
    if (jiLogManager.isTrace(30)) {
      if (logger != null) {
        logger.log(sMessage);
      }
      else {
        jiLogManager.logText(context, config.getName() + ": " + sMessage);
      }
    }
  }
  
  /**
   * With no custom logger the exception always goes to handleException, while the message text is
   * written only at trace level 30.
   */
  public void log(String sMessage, Throwable thr) {
    if (logger != null) {
      logger.log(sMessage, thr);
    }
    else {
      if (jiLogManager.isTrace(30)) {
        jiLogManager.logText(context, config.getName() + ": " + sMessage);
      }
      jiLogManager.handleException(context, thr);
    }
  }
  
  /**
   * Makes up to three attempts. Each attempt installs every host library when the license check
   * allows it, then verifies the first library, or "nojar" when there are none. It returns true
   * once verification returns no message.
   */
  public boolean installLibraries(EventSink eventSink, DocumentModel oDoc) {
    // If library installation fails, retry.
    int iAttempts = 3;
    boolean afterUpdate = false;
    boolean success = false;
    
    while (!success && iAttempts > 0) {
      // A cancelled download ends the loop, and the check after the loop then resets it and
      // returns false.
      if (BoolParser.isDownloadCancelled()) {
        break;
      }
      
      try {
        // The count drops before any work, so an attempt that throws still uses up one try.
        --iAttempts;
        String[] sLibraries = config.getLibraries();
        if (sLibraries != null) {
          // Install the required libraries if installation is allowed
          if (LicenseChecker.isInstallAllowed(context, BoolParser.getServerPath(), EnvironmentCheck.getClientInfo(context))) {
            if (jiLogManager.isTrace(34)) {
              log("about to install Library.");
            }
            for (int i = 0; i < sLibraries.length; i++) {
              ContextUtil.installLibrary(false, sLibraries[i], config.getLibraryFlags(), context, eventSink, oDoc);
              // A cancellation during installation returns false at once, skipping the reset and
              // events that follow the loop.
              if (BoolParser.isDownloadCancelled()) {
                iAttempts = 0;
                if (jiLogManager.isTrace(34)) {
                  log("User aborted download");
                }
                return false;
              }
            }
          }
        }
        // If at least one library is required, identify the first one.
        String sSystemLibName = (sLibraries == null || sLibraries.length <= 0) ? "nojar" : sLibraries[0];
        // Make sure that it is available and verified.
        String strMessage = LicenseChecker
            .verifyLibrary(config.getLibraryPath(), sSystemLibName, BoolParser.getServerPath(), BoolParser.getClientPath(), oDoc.getSessionId(), false, context,
                MessageLookup.getMessage(724, context));
        if (strMessage == null) { // Install succeeded
          success = true;
        } else { // Install failed
          log(strMessage);
          success = false;
        }
        afterUpdate = !success && iAttempts > 0 && LicenseChecker
            .isInstallAllowed(context, BoolParser.getServerPath(), EnvironmentCheck.getClientInfo(context));
        
      } catch (Exception e) {
        // The exception is logged, and the loop moves on to the next attempt with success still
        // false.
        log(null, e);
      }
    }
    if (BoolParser.isDownloadCancelled()) {
      EnvironmentCheck.resetDownload(null);
      
      if (eventSink != null) {
        eventSink.fireEvent(new ProgressEvent(eventSink, 1, ""));
        eventSink.fireEvent(new ProgressEvent(eventSink, 13, ""));
      }
      
      return false;
    }
    
    return success;
  }
  
  /**
   * Returns 6 when the decoder cannot be loaded and otherwise the decoder's own detect result, so
   * detection can trigger library installation.
   */
  @Override
  public int detectFormat(DataSource rafDataSource, String sMimeType, String sExt, DocumentModel oDoc, boolean bAutoPassword, String sPassword, String sOutputPath, EventSink eventSink, boolean bSave) {
    try {
      loadDecoder(eventSink, oDoc);
    } catch (Exception e) {
      log(null, e);
      return 6;
    }
    if (decoder != null) {
      return decoder.detect(rafDataSource);
    }    
    return 6;
  }
  
  @Override
  public boolean supportsName(String sName) {
    return config.supportsName(sName);
  }

  public void setLogger(jiLogger aLogger) {
    this.logger = aLogger;
  }

  public void addObserver(FilterObserver observer) {
  }
  
  @Override
  public boolean supportsPreview() {
    return true;
  }
      
  @SuppressWarnings({"rawtypes", "unchecked"})
  public Hashtable getDecoderInfo() {
    Hashtable fontInfo = null;
    
    // Null when no decoder has been loaded or the decoder lacks callbacks.
    if (decoder instanceof FilterCallbacks) {
      fontInfo = ((FilterCallbacks)decoder).getFontInfo();
    }
    
    return fontInfo;
  }

  @SuppressWarnings("rawtypes")
  public Hashtable getOptions() {
    return null;
  }

  @SuppressWarnings("rawtypes")
  public Hashtable getAttributes() {
    return null;
  }
  
  /**
   * Given to the decoder when it is initialized. getLogger returns the enclosing filter, so the
   * decoder's logging goes through its log methods. getSession builds a new ConversationControl on
   * each call.
   */
  private class Context implements FilterContext {
    private FilterConfig2 owner;
    private String label = null;
    
    private Context(FilterConfig2 owner) {
      this.owner = owner;
    }
    
    public jiLogger getLogger() {
      return ExternalFilter.this;
    }
    
    public Conversation getSession() {
      return new ConversationControl(context);
    }
    
    public String getLabel() {
      return label;
    }
    
    public String getTempPath() {
      return FileManager.getInstance(context).getTempPath();
    }
    
    public FilterConfig2 getOwner() {
      return owner;
    }
    
  }

}
