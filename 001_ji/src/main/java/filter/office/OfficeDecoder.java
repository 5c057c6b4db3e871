/*
 * Renders pages of Office documents: it opens the file on a background thread and waits for the
 * requested page, then draws that page into a bitmap in horizontal bands. Subclasses supply
 * openDocument and the log prefix, and renderPage calls openDocument whenever no renderer exists
 * yet. While renderPage polls blockResult, a PageWaiter thread blocks on the renderer for the page
 * and a DocumentOpener thread runs the open. Renderer callbacks update pageCount, docOpened and
 * the error fields and notify registered PageListeners. fillDib must follow renderPage, because it
 * reads the page and scaled sizes renderPage stored in the PageBitmap. checkFont decides for each
 * font whether substitution is allowed; when it is not, it marks the document as truncated.
 */
package filter.office;

import com.sanatech.util.api.StatusListener;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import ji.awt.NamedThread;
import ji.document.DocumentFlags;
import ji.document.DocumentModel;
import ji.filter.ConversionRequest;
import ji.filter.FilterCallbacks;
import ji.filter.FilterConfig2;
import ji.filter.FilterSettings;
import ji.filter.OfficeFilterKind;
import app.belbetia.SystemBelbeTia;
import ji.graphic.GraphicUtils;
import ji.image.BandRenderer;
import ji.image.PageBitmap;
import ji.image.RenderContext;
import ji.io.DataSource;
import ji.io.FilterException;
import ji.io.StreamSource2;
import ji.logging.jiLogger;
import ji.res.MessageLookup;
import view.util.AbortFlag;
import view.util.BoolParser;
import view.util.FlagUtils;
import ji.v1event.EventSink;
import ji.v1event.PageEvent;
import ji.v1event.PageListener;
import ji.v1event.ProgressEvent;

import startji.logging.jiLogManager;
import startji.util.StringUtils;

/** 
 * This is the base decoder class for MS Office Documents.
 */

public abstract class OfficeDecoder implements jiLogger,StatusListener,FilterCallbacks {

   /**
    * When true, renderPage raises the page-wait timeout to 100000 seconds.
    */
   private static boolean debugMode = false;
   protected FilterSettings filter = null;
   protected String logName = null;
   protected DocumentModel document = null;
   /**
    * Hash of the bitmap's display name, set in fillDib and reset to 0 by releaseResources.
    */
   protected int documentHash = 0;
	/**
	 * Set true by DocumentOpener.run. While it is true, renderPage does not start another open,
	 * and isReady reports not ready until the document has opened.
	 */
	protected boolean opening = false;
	/**
	 * Checked between the steps of renderPage and before each band in fillDib; abort sets it and
	 * resetAbortFlag replaces it.
	 */
	protected AbortFlag abortFlag = new AbortFlag(FlagUtils.defaultAbortState());
	protected Hashtable lookupTable = new Hashtable();
	/**
	 * Stays -1 until a pagination callback reports a page; getPageCount maps any value below 1 to
	 * 1.
	 */
	private int pageCount = -1;
   /**
    * Set only by docOpenEnd and never cleared afterwards. Once true, resolvePageNumber clamps page
    * numbers to the page count and renderPage marks the count as final.
    */
   private boolean docOpened;
   protected Vector<PageListener> listeners = new Vector<PageListener>();
   protected ServerVersionChecker renderer = null;
   protected DecoderHandle decoder = null;
   protected DocumentSession pageLoader = null;
   protected SystemBelbeTia belbeTia = null;
	protected OfficeFilter officeFilter = null;
	protected Thread openThread = null;
   protected Hashtable<String,String> requestedFonts = null;
   protected Hashtable<String,String> fontSubstitutions = null;
   protected Hashtable<String,String> altFontSubstitutions = null;
   StatusPoller statusPoller = null;
   NamedThread statusThread = null;
   /**
    * Gates listener notifications in docOpenEnd and paginationEnd; paginationError notifies
    * whatever its value.
    */
   private boolean updatePageCount = true;
   private NamedThread waitThread;
   /**
    * -1 means the requested page is still pending. The PageWaiter thread or the timeout branch
    * writes it and renderPage's loop reads it, so it is volatile to keep the loop from reading a
    * stale value.
    */
   private volatile int blockResult = -1;
   /**
    * Milliseconds slept between checks of blockResult.
    */
   private int pollInterval = 200;
   /**
    * Keeps the font warning to a single showing for this decoder.
    */
   private boolean fontWarned = false;
   /**
    * When true, the wait loop restarts its timeout on every poll.
    */
   private boolean progressChanged = false;
	/**
	 * Pages rendered before they were final (block result 4), kept so they can be redrawn later.
	 */
	private ArrayList<Integer> pendingUpdatePages = new ArrayList<Integer>();
	private int errorCode = 0;
   private boolean lastPageError = false;
   private int errorPage = 0;
   /**
    * Page whose height getHeight reports; it starts at 1.
    */
   private int pageIndex = 1;

	/**
	 * Builds the helper objects this decoder owns. No renderer is created here; renderPage calls
	 * openDocument on first use.
	 */
	public OfficeDecoder(String logName, DocumentModel doc, OfficeFilter filter, FilterConfig2 filtSettings) throws Exception {
		this.logName=logName;
		this.document= doc;
		officeFilter = filter;
      decoder = new DecoderHandle(filtSettings);
		pageLoader = new DocumentSession(logName,doc);
      belbeTia = new SystemBelbeTia(logName,this,null);
      requestedFonts = new Hashtable<String,String>();
      fontSubstitutions = new Hashtable<String,String>();
      altFontSubstitutions = new Hashtable<String,String>();
      fontWarned = false;
	}

	protected abstract String getLogPrefix();
	
	/**
	 * Resolution of the renderer's page sizes. renderPage divides the target DPI by it, so a
	 * subclass that overrides it changes every scale factor.
	 */
	protected int getFilterDpi() {
		return 72;
	}

	/**
	 * Drops the helpers and threads this decoder holds. Because pendingUpdatePages becomes null,
	 * hasUpdatePage returns false afterwards.
	 */
	protected void releaseResources() {
		log("Office Decoder releasing resources.........");
		filter = null;
		documentHash = 0;
		opening = false;
		statusPoller = null;
		statusThread = null;
		openThread = null;
		if (decoder != null)
			decoder.release();
		decoder = null;
		pageLoader = null;
		belbeTia = null;
		pendingUpdatePages = null;
		
      if (requestedFonts != null) {
      		requestedFonts.clear();
      		requestedFonts = null;
      }
      
      if (fontSubstitutions != null) {
      		fontSubstitutions.clear();
      		fontSubstitutions = null;
      }
	}
	
   /** Stops the worker threads and closes the renderer. **/
   protected void closeDocument(PageBitmap pb) {
		 log("Office Decoder Closing");

		 // Both threads are stopped before the renderer is closed; each join waits at most 999 ms.
		 stopOpenThread();
		 stopWaitThread();
			
		 if (renderer != null) {
			 try {
    			renderer.close();
			 } catch (Exception e) {
				 jiLogManager.handleException(logName,e);
			 }
		 }
	}
	
   // Stop the thread relating to opening the document
	protected void stopOpenThread() {
		 // The status poller is stopped only when an open thread exists, since sendStatus starts
		 // it during the open.
		 if (openThread != null) {
    		 openThread.interrupt();
    		 try {
    			 openThread.join(999);
    		 } catch (Exception e) {}

    		 if (statusPoller != null) {
    			 statusPoller.stop();
    		 }
    		 
    	}
	}

   // Stop the thread relating to waiting for the requested page
	protected void stopWaitThread() {
		if (waitThread != null) {
			waitThread.interrupt();
	       	 try {waitThread.join(999);} catch (Exception e) {}
	    } 
	}

	protected final void sendEvent(EventSink listener,ProgressEvent evt, 
			ConversionRequest request) {
    	 // Events are dropped for a null request and for silent or background requests.
    	 if (request == null)
    		 return;
    	 if (request.silent || request.background)
    		 return;
		 if (listener != null)
			 listener.handleEvent(evt);
	 }
	 
	 /**
	  * A non-empty message starts a poller thread if none is alive and then sets the text it
	  * repeats. An empty message stops the poller. The progress argument is not used, and any
	  * Throwable is logged instead of propagated.
	  */
	 protected final void sendStatus(EventSink listener,String message,int progress,ConversionRequest request) {
    	 if (request == null)
    		 return;
    	 if (request.silent || request.background)
    		 return;
    	 try {
				if ((statusThread == null || !statusThread.isAlive()) && !BoolParser.isNullOrEmpty(message)) {
					statusPoller = new StatusPoller(this,listener,true,logName);
					statusThread = new NamedThread(logName,statusPoller);
					statusThread.start();
	     		}
				 
				 if (BoolParser.isNullOrEmpty(message)) {
					if (statusPoller != null) {
						statusPoller.stop();
						statusPoller = null;
					}
					statusThread = null;
				 }
				else 
				   statusPoller.setStatus(message);
    	 } catch (Throwable e) {jiLogManager.handleException(logName,e);}
	 }

   /**
   * The main entry point to this class.
   * - initialize the renderer
   * - opens the document
   * - gets the requested page
   *
   * @param request The conversion request.
   * @param docType The document type (Word, PowerPoint or Excel)
   * @param displayedDpi The DPI to render at, unless a fixed DPI applies
   * @return the page bitmap, or null if the page could not be produced.
   */
	public PageBitmap renderPage(ConversionRequest request, int docType, int displayedDpi) throws Exception {

	   jiLogManager.isTrace(30);

      PageBitmap pb = null;
      // Background requests with a fileType other than 6 render at BoolParser.defaultDpi. If the
      // document also comes from the viewer, page-count notifications are turned off for them.
      boolean fixedDpi = (request.background && request.fileType != 6);
		
      try {
         pb = new PageBitmap();
         pb.setPageCount(0);

         pb.pageCountFinal = false;

         int pageNum = -1;
         int requestedPageNo = -1;
         // Skips the open when an open is already running or the decoder is aborted; the page wait
         // below still runs.
         if (!opening && !isAborted()) {

            String meth = getOpenCommand(docType);
				if (meth == null)
					return null;
				
				// A failure in openDocument is rethrown as a FilterException, which the outer
				// catch passes straight to the caller instead of logging.
				if (renderer == null) {
					try {
						openDocument(this, this);
					} catch (Exception e) {
						throw new FilterException(e.getMessage());
					}
					
				}
				
				if (document.getOrigin().isViewer() && fixedDpi) {
					updatePageCount = false;
				}else
					updatePageCount = true;
				
				log("Setting page count updates to " + updatePageCount);				

				DataSource ds = request.source;

				log("Opening Doc, " + request.documentName + " as " + request.displayName);
				// The open runs asynchronously, so the page wait below overlaps with pagination.
				startOpenThread(ds,meth,request.listener,request);

         }
			
			// If we are not aborted get requested page number
			if (!isAborted()) {
				
				// Page numbers below 1 become 1; for example 0 is raised to 1 and written back
				// into the request.
				request.pageNumber = Math.max(request.pageNumber, 1);
				requestedPageNo = request.pageNumber;
				pageNum = resolvePageNumber(this, requestedPageNo, request, request.document, pb);
				
					if (pageNum == -1) {
						logMessage("Could not get a valid page number for page " + requestedPageNo);
						return null;
					}
					
    				try {
    					// Don't have the page yet.
    					setBlockResult(-1);
    					waitThread = new NamedThread(logName,new PageWaiter(pageNum));
    					waitThread.start();
    				} catch (Exception e) {
    					jiLogManager.handleException(logName,e);
    				}
    				// The timeout is in seconds, while elapsed counts milliseconds: with a timeout
    				// of 30 and a 200 ms interval, 150 polls without progress end the wait.
    				int timeout = DocumentFlags.getInt(logName, DocumentFlags.OPEN_TIMEOUT);
    				if (debugMode) {
    					System.out.println("*** DEBUG IS ON ***");
    					timeout = 100000;
    				}
    				int elapsed = 0;
    				int lastPageCount = 0;
    				// Note when blocking has worked blockResult will be set to > -1 value.
    				// The timeout restarts whenever pagination makes progress.
    				while (blockResult==-1) {
   					StringUtils.sleep(pollInterval,99999,logName);
   					elapsed += pollInterval;
    					// Progress in pagination restarts the timeout; for example, pageCount
    					// rising from 3 to 5 between polls sets elapsed back to 0.
    					if (pageCount>lastPageCount || progressChanged) {
    						elapsed = 0;
    					}
    					lastPageCount = pageCount;
    					// Setting blockResult to 1 ends the loop. The document is marked as
    					// truncated at this page, and docOpenEnd tells listeners the open has
    					// finished before both threads are stopped.
    					if (elapsed>=timeout*1000) {
    						logMessage("******** Wait for page "+ pageNum + " timed out");
    						setBlockResult(1);
    						setLastPageError(true);
    						setErrorCode(1854);
    						setErrorPage(pageNum);

    						// Tell listeners the document open has ended
    						docOpenEnd();
    						
    						// Kill wait and open threads
    						stopWaitThread();
							stopOpenThread();
    					}
    				}

    				// 3 means the page is ready and 4 means it is ready but queued for a later
    				// update. Any other value, including 1 from a timeout or an exception, counts
    				// as failure.
    				if (blockResult==3) {
    					log("Got page "+pageNum);
    				}
    				else if (blockResult==4) {
                  log("Got page but update needed "+pageNum);
    					addUpdatePage(pageNum);
    				} else {

    					logMessage("Unable to get page "+pageNum + ", result = " + blockResult);
    					if (getErrorCode() == 0) { // Not been set anywhere else to better error.
    						setErrorCode(1855);
    					}
    				}
			}

         // PageWaiter calls abort when it is interrupted, so a wait cut short that way returns
         // null here.
         if (abortFlag.isSet()) {
            log("Document open aborted: "+request.documentName);
            return null;
         }

         int dpi = displayedDpi;
         if (fixedDpi) {
         	dpi = BoolParser.defaultDpi;
         }
         
         pb.setXDpi(dpi);
         pb.setYDpi(dpi);
         pb.bitsPerPixel = 24;
           
         // Headless environments have no screen, so 96 is assumed.
         double screenRes = 96;
         if (!BoolParser.isHeadless())
        	 screenRes = Toolkit.getDefaultToolkit().getScreenResolution();

         // screenRes cancels out, leaving dpi / getFilterDpi(); for example, 150 DPI over a filter
         // DPI of 72 gives about 2.083.
         double scaleFactor = ((double)(dpi)/screenRes)*(screenRes/getFilterDpi());
         log("Scale factor: " + scaleFactor + ", requested DPI: " + dpi + ", filter DPI: " 
         		+ getFilterDpi() + ", Screen resolution: " + screenRes);
         
         // On failure the page size fields are left as they were.
         loadPageSize(pb, pageNum);
         
         // With scale 2.083, a 612 x 792 page becomes roughly 1275 x 1650 pixels.
         pb.setScaledWidth((int)(pb.pageWidth * scaleFactor));
         pb.setScaledHeight((int)(pb.pageHeight * scaleFactor));
         
         pb.sourceId = DataSource.toId(request.source.getName(), logName);
         // Check if a page number was requested
         if (BoolParser.parseInt(request.pageSpec,-1, logName)!= -1) {
         	pb.setPageCount(1);
         } else {
             // The page count is only final once the document has been opened
             synchronized (pb) {
                pb.pageCountFinal = isDocOpened();
					pb.setPageCount(getPageCount());
             }
         }
         
         pb.sourceId = DataSource.toId(request.source.getName(), logName);
         pb.displayName = request.displayName;
         pb.documentName = request.documentName;
         pb.requestedPage = requestedPageNo;
         pb.pageNumber = pageNum;
         pb.setDecoderType(officeFilter.getDecoderType());
		
		} catch (FilterException e) {
			throw e;
      } catch (Throwable e) {
         pb = null;
         jiLogManager.handleException(logName,e);
			Throwable cause = e;
			while ((cause=cause.getCause()) != null) {
				jiLogManager.handleException(logName,cause);
			}
      } finally {
    	  // An empty status stops the poller on every exit path, early returns included.
    	  sendStatus(request.listener, "", -1, request);
      }
      return pb;

   }	
   
   /**
   * Reads the unscaled page size from the renderer.
   */
  protected void loadPageSize(PageBitmap pb, int pageNum){
      try {
         pb.pageWidth = (int)renderer.getPageWidth(pageNum);
         pb.pageHeight = (int)renderer.getPageHeight(pageNum);
      } catch (Exception e) {
         jiLogManager.handleException(logName,e);
      }
   }

    
   /**
   * Sets the page to open the document at.
   * A page number given in the request is used as is; a split request
   * opens at page 1.
   * 
   * Also make sure request page number not greater than document page count.
   */
   private final int resolvePageNumber(OfficeDecoder decoder,
										 int pageNum,ConversionRequest request,DocumentModel doc,PageBitmap pb) 
   {
   	int adjustedPageNum = pageNum;

    	try {
			pb.singlePage = false; 
			
			if (decoder != null) {

				if (request != null && request.pageSpec != null) {
					int num = BoolParser.parseInt(request.pageSpec,-1, logName);
					if (num != -1) {
						adjustedPageNum = num;
						pb.singlePage = true;
					}else
						try {
							if (doc.isSplitRequest()) {
								adjustedPageNum = 1;
								pb.singlePage = true;
							}
						}catch(Exception e) {}
				}

				if (decoder.isDocOpened()) {
					// Ensure the page num does not exceed number available.
					adjustedPageNum = Math.min(adjustedPageNum, decoder.getPageCount());
				}

			}

    	} catch (Exception e) {
	   		jiLogManager.handleException(logName,e);
	   	}
	   	
	   return adjustedPageNum;
    }
   

	protected abstract void openDocument(jiLogger logger,StatusListener stats) throws Exception;
	
	/**
	 * Maps the document type to the renderer's open command, with types 6 and 7 sharing the Excel
	 * command. Any other type yields null, and renderPage then returns null.
	 */
	private String getOpenCommand(int docType) {
		 String meth = null;
		if (docType == 2) {
				log("Opening Word 2007 document");
				meth = "openDocx";
		} else if (docType == 3) {
				log("Opening Word document");
				meth = "openDoc";
		} else if (docType == 4) {
				log("Opening PowerPoint 2007 document");
				meth = "openPptx";
		} else if (docType == 5) {
				log("Opening PowerPoint document");
				meth = "openPpt";
		} else if (docType == 6 || docType == 7) {
			log("Opening Excel document");
			meth = "openExcelDoc";
		} else {
			log("*** Invalid document type: " + docType + " ***");
		}
		return meth;
	}
	
   /**
    * Start failures are only logged, so renderPage still goes on to wait for the page.
    * onOpenStarted runs after the thread has started.
    */
   protected void startOpenThread(DataSource ds, String meth, EventSink listener, ConversionRequest request) throws Exception {
     try {
  	   
   	   openThread = new NamedThread(logName,new DocumentOpener(ds,meth,listener,this,request));
   	   openThread.start();
   	   onOpenStarted(document);   	   
     } catch (Exception e) {
  	   jiLogManager.handleException(logName,e);
     }
   }
      
	  
	/**
	 *  Fill a DIB with a filtered bitmap.
	 *  This method outputs the DIB by filling out bands.
	 */
	public void fillDib(ConversionRequest rq) throws Exception {
		
		try {
		 
		 String displayName = rq.bitmap.displayName;
		 
		 ProgressEvent evt = new ProgressEvent(this,23,"0");
		 EventSink listener = rq.listener;
		 if (listener != null) {
			 evt.setMessage("");
			 sendEvent(listener,evt, rq);
		 }

		try {
			 if (displayName != null)
			  documentHash = displayName.hashCode();
			 
		 PageBitmap pb = rq.bitmap;
		 int pageNum = pb.pageNumber;
		 DocumentModel doc = rq.document;
		 RenderContext context = rq.renderContext;

		 double scaleFactor = (double)pb.getScaledWidth()/pb.pageWidth;
		 log("Scale Factor = "+scaleFactor);
		 // Size each band to roughly 4 MB of scaled 32-bit pixels
		 int biHeight = (int) (4194304.0 / scaleFactor / (int) (pb.pageWidth * 4 * scaleFactor));
		 double extraSpacePerBand = 0;
		 double adjust = 0;
		 int stripCount = 0;

		 if(biHeight < 1)
		   biHeight = 1;
		 else if(biHeight > pb.pageHeight)
		   biHeight = pb.pageHeight;
		 
		 int stripHeight = (int)(biHeight*scaleFactor);

		 // Counts only full bands: 792 / 428 gives 1 band.
		 int biSpace = pb.pageHeight/biHeight;
		 
		 log("Band count: " + biSpace + ", band size: " + stripHeight);
		 // Computed before the remainder band is added, so it reflects full bands only.
		 double change = (double)100 / biSpace;
		 
	     sendEvent(listener,new ProgressEvent(this,9,MessageLookup.get(1727, logName,new Object[]{doc.getPageLabel(pageNum,null)}), 0, rq.background), 
	    		 rq);

		 int spaceReq = biSpace * stripHeight;
		 // Add a last, shorter band for any remainder
		 if (pb.pageHeight % biHeight != 0) {
			 spaceReq += (int)((pb.pageHeight - biSpace * biHeight) * scaleFactor);
			 biSpace++;
		 }

		 // If the bands fall short of the scaled height, grow each band by one row
		 // and spread the surplus rows over the bands
		 if(spaceReq < pb.getScaledHeight()) {
			 stripHeight++;
			 extraSpacePerBand = (double)(spaceReq + biSpace - pb.getScaledHeight()) / biSpace;
		 }
	     
		 // One strip-high image is reused for every band; the BandRenderer reads from its source.
		 BufferedImage bandImg = new BufferedImage(pb.getScaledWidth(),stripHeight,BufferedImage.TYPE_INT_RGB);
		 Graphics2D g = null;
		 try {
      		 g = bandImg.createGraphics();
      		 // The context covers the whole scaled page, while the BandRenderer receives one band
      		 // at a time.
      		 context.setSize(pb.getScaledWidth(), pb.getScaledHeight());
      		 context.setMode(4, false);
						
						BandRenderer bf = new BandRenderer(logName,doc,pb ,
								null, bandImg.getSource(), 
								0, 0, bandImg.getWidth(), bandImg.getHeight(), 0 // = top
								,context, 1);

			 try {
					  // The rectangle is in unscaled page units and moves down by biHeight after
					  // each band.
					  Rectangle bandRect = new Rectangle(0, 0, pb.pageWidth, biHeight);
					  
					 for(int i=0;i<biSpace && !abortFlag.isSet();i++) {

						 g.setColor(Color.white);
						 // The band is cleared to white so content from the previous band cannot
						 // show through.
						 g.fillRect(0, 0, pb.getScaledWidth(),stripHeight+1);
						 bf.reset();
						
						 // The renderer is locked so that no other code holding this lock draws
						 // with it at the same moment.
						 synchronized (renderer) {
							 renderer.render(g,pageNum,(float)scaleFactor,bandRect);
						 }

						 boolean processed = bf.process(0L, true);
						 evt.setMessage(String.valueOf(i * change));
						 sendEvent(listener, evt, rq);
						 if (processed) {
							 // The status flags are read but not acted on
							 if ((bf.getStatus() | 0x40) == 64) {
							 } else if ((bf.getStatus() | 0x80) == 128) {
							 }
						 }
						 
						 bandRect.translate(0, biHeight);
						 // Drop one row whenever the accumulated surplus passes a whole row
						 if (extraSpacePerBand > 0 && (int)adjust > (int)(adjust - extraSpacePerBand)) {
							 bf.writeRows(0, stripHeight - 1);
							 stripCount++;
						 } else {
							 bf.writeRows(0, stripHeight);
						 }
						 adjust += extraSpacePerBand;
					 }
		 
		 if (bf.isColor()) {
			 pb.bitsPerPixel = 24;
		 }
		 }catch (Exception e) {
			jiLogManager.logTraceStackTrace(logName, e);
			throw e;
		 }finally {
			 if (bandImg != null) {
				 bandImg.flush();
				 bandImg = null;
			 }
			 if (bf != null)
				 bf.release();
			 if (pb.bitsPerPixel > 1)
				 context.finish();
			 if (listener != null) {
				 evt.setMessage("100");
 					 sendEvent(listener, evt, rq); 
			 }

		 }
		 } finally {
			 if (g != null)
				 g.dispose();
		 }
		} finally {
			log("Finished Filling Dib");
			// Event type 10 is sent last, even when filling failed.
			sendEvent(listener, new ProgressEvent(this,10), rq);
		}
		} catch (Exception e) {
			jiLogManager.handleException(logName,e);
			throw e;
		}
	}

	/** ############## LOGGING ################ **/
	
	public void log(String text) {
		if (jiLogManager.isTrace(30))
			jiLogManager.logText(logName, getLogPrefix() + text);
	}
	
	private void logMessage(String text) {
		jiLogManager.logText(logName, getLogPrefix() + text);
	}
	
	public void log(String text,Throwable e) {
		if (text != null) {
			log(text);
		}
		jiLogManager.handleException(logName,e);
	}
	
	/** ############## ABORT METHODS ################ **/

	/** Replaces the abort flag with a new one in the given state **/
	public void resetAbortFlag(boolean aborted) { 
		// Swaps in a new flag object instead of changing the state of the old one.
		abortFlag = new AbortFlag(aborted);
	}
	
	public final void abort() throws Exception {
		abortFlag.set(true);
	}
	
	public boolean isAborted() {
		if (abortFlag.isSet())
			log("aborted set to true");
		return abortFlag.isSet();
	}
	
	/** ############## DOCUMENT QUERIES ################ **/
	
	public int getPageCount() {
		if (pageCount < 1) {
			// Just return 1 if the page count is not yet known, instead of zero or negative values.
			return 1;
		}
		return pageCount;
	}
	
	public boolean isDocOpened() {
		return docOpened;
	}
	
	/** ############## DOCUMENT STATUS CALLBACKS ################ **/

	@Override
	public void docOpenStart() {
		log("Doc open start");	
	}

	@Override
	public void docOpenEnd() {	
		docOpened = true;
		if (updatePageCount) {
				fireDocumentOpened(getPageCount());
		}
		log("Doc open end - pagecount " + getPageCount() + ", document truncated: " + hasLastPageError());
	}

	@Override
	public void paginationStart(int pageNo) {
		if (jiLogManager.isTrace(11))
			log("Pagination start - page " + pageNo);
	}
	
	@Override
	public void paginationEnd(int pageNo) {
 		// The reported page number is taken as the count paginated so far.
 		pageCount = pageNo;
 		if (updatePageCount)
 			firePageAvailable(pageCount);
	}

	@Override
	public void paginationError(int pageNo, int errNo) {
		// Unlike paginationEnd, this notifies listeners even when updatePageCount is false.
		pageCount = pageNo;
		log("Pagination error - page " + pageNo + ", error " + errNo);
		firePageAvailable(pageCount);
	}

	@Override
	public void renderingStart(int page) {
	}

	@Override
	public void renderingEnd(int page) {
	}

	@Override
	public void renderingError(int page, int errNo) {
		log("Rendering error: " + errNo + " on page " + page);
	}

	@Override
	public void pageUpdate(int page) {
		log("Page update - page " + page);
		firePageUpdate(page);
	}
	
   /** ############## PAGE NOTIFICATIONS ################ **/
   

   public void firePageAvailable(int pageNum)  {
      PageEvent event;
      synchronized (listeners) {
         for (int i=0; i< listeners.size(); i++) {
            PageListener listener = listeners.elementAt(i);
            if (listener != null) {
					event = new PageEvent(this, 10, 
							pageNum,-1);				
					listener.pageChanged(event);
            }
         }
      }
   }
   
   /** Notifies listeners that the document has been opened **/
   public void fireDocumentOpened(int pageCount) {
      PageEvent event;
      synchronized (listeners) {
         for (int i=0; i< listeners.size(); i++) {
            PageListener listener = listeners.elementAt(i);
					event = new PageEvent(this, 11, 
							pageCount,-1);				
					listener.pageChanged(event);
            }
      }
  }
  
  /** Fires off a pageevent to update a specific page **/
  public void firePageUpdate(int pageNum) {
   PageEvent event;
   synchronized (listeners) {
     for (int i=0; i< listeners.size(); i++) {
        PageListener listener = listeners.elementAt(i);
           event = new PageEvent(this, 12,                 
                 pageCount, pageNum);
           listener.pageChanged(event);
     }
    }
  } 
  
  public void addListener(PageListener pageListener) {

	   synchronized (listeners) {
	      // A listener that is already registered is not added again.
	      if (!listeners.contains(pageListener))
	         listeners.addElement(pageListener);
	   }
  }
  
  public ServerVersionChecker getRenderer() {return renderer;}

  /** The names the filter calls the decoder by. **/
  public void decodePage(ConversionRequest rq) throws Exception {fillDib(rq);}
  public boolean hasError() {return hasLastPageError();}
  public boolean isLoaded() {return isDocOpened();}
  /**
   * Ready when no open has started, or once the open has finished.
   */
  public boolean isReady() {return !opening || isDocOpened();}
  public void release(PageBitmap pb) {closeDocument(pb);}
  public void dispose() {releaseResources();}
  /** An inactive decoder does not tell listeners of new pages. **/
  public void setActive(boolean active) {updatePageCount = active;}
  public void setPageIndex(int page) {pageIndex = page;}
  /**
   * Returns 0 before a renderer exists; otherwise the unscaled height of pageIndex.
   */
  public int getHeight() {return renderer == null ? 0 : (int)renderer.getPageHeight(pageIndex);}
  /**
   * Before the page count is known getPageCount returns 1, so only page 1 passes.
   */
  public boolean isPageValid(int page) {return page >= 1 && page <= getPageCount();}
  public Hashtable getPageTable() {return lookupTable;}
  public Hashtable getObjectTable() {return fontSubstitutions;}
  public Hashtable getResourceTable() {return requestedFonts;}
  /** Called once the open thread has started. **/
  protected void onOpenStarted(DocumentModel doc) {}

  /** Font Checker Implementation **/
  public boolean checkFont(String name, String mappedName, String fontFile, int mode) {
     
     boolean substitute = true;
     
     log("Font " + name + " requested");
     if (hasLastPageError()) {
     		setErrorCode(1851);	
     		log("Last page error already set");	
     		substitute = false;
     }
     else {
//     	 If we are replacing fonts and the replace fonts message has not yet been shown to the user
//     	 show the popup. 

       	if (FlagUtils.isEnabled(DocumentFlags.FONT_WARNING, logName) && !fontWarned) {
       		fontWarned = true;
       		String warning = null;
             if (FlagUtils.isEnabled(DocumentFlags.FONT_SUBSTITUTION, logName)) {
             	warning = BoolParser.wrap(MessageLookup.get(new int[]{1787, 246}, logName),80);
             }else
           	  warning = BoolParser.wrap(MessageLookup.get(1852, logName),80);

             GraphicUtils.showMessage(warning, document, logName);
       	}
       
     	 if (!FlagUtils.isEnabled(DocumentFlags.FONT_SUBSTITUTION,logName))
       		substitute = false;
     	 
     	 if (document.isPrintMode() && 
     			 !FlagUtils.isEnabled(DocumentFlags.PRINT_FONT_SUBSTITUTION,logName))
       	substitute = false;
     	 
     	 if (document.isConvertMode() && 
     			 !FlagUtils.isEnabled(DocumentFlags.CONVERT_FONT_SUBSTITUTION,logName))
       	substitute = false;
        
        if (substitute) {
            	logMessage("Font " + name + " " + fontFile + " - substituting " + mappedName);
            	// Mode 0 is recorded in fontSubstitutions and other modes in altFontSubstitutions;
            	// the first mapping for a name is kept.
            	if (mode == 0) {
            		if (!fontSubstitutions.containsKey(name))
                      fontSubstitutions.put(name,mappedName);
            	} else {
            		if (!altFontSubstitutions.containsKey(name))
                    // We only want to list each alt font ONCE.
            			altFontSubstitutions.put(name,mappedName);
            	}
        }
        else {     		
            logMessage("Font " + name + " " + fontFile);
            log("Throwing exception: Document contains font substitutions and will be truncated");  
            // A refusal truncates the document at the page count reached so far, with code 1852
            // for mode 0 and 1851 otherwise.
            setLastPageError(true);
        		setErrorPage(pageCount);
        		if (mode == 0)
        			setErrorCode(1852);
        		else
        			setErrorCode(1851);
        }
     }
     return substitute;
  }

  public void addRequestedFont(String name,String file) {
     // The first file recorded for a name is kept, and later ones are ignored.
     if (!requestedFonts.containsKey(name)) {
        log("Requested font: " + name + "- filename: " + file);
        requestedFonts.put(name,file);
     }
  }

  // Intentionally does nothing.
  public void onFontSubstituted(String name,String substitute,boolean matched) {
  }
  
  public Hashtable getFontSubstitutions() {return fontSubstitutions;}

  public Hashtable getRequestedFonts() {return requestedFonts; }
  
  public Hashtable getAltFontSubstitutions() {return altFontSubstitutions;}
   
   /** PRIVATE CLASS **/
   private class PageWaiter extends Thread {
   	   
   	   private int pageNumber = -1;
   	   public PageWaiter(int pageNumber) {
   		   this.pageNumber = pageNumber;	   	   
   	   }
   	   
   	   @Override
   	   public void run() {
   		   try {
   			log("Waiting for page " + pageNumber);
   			setBlockResult(renderer.blockForPage(pageNumber));   			
   		   } catch (Exception e) {
   			   // 1 ends renderPage's loop as a failure. An InterruptedException, such as one from
   			   // stopWaitThread's interrupt, also sets the abort flag.
   			   setBlockResult(1);
   			   if (e instanceof InterruptedException)
   				try {
					abort();
				} catch (Exception e1) {
					jiLogManager.handleException(logName,e1);
				}
   			   else
   			   jiLogManager.handleException(logName,e);
   		   }
   		
   	   }
   }
   
   private synchronized void setBlockResult(int result) {
   	blockResult = result;
   }
   
   public void addUpdatePage(int page) {
	   // No duplicate check is made; removeUpdatePage removes one occurrence at a time.
	   pendingUpdatePages.add(new Integer(page));
	   log("Added page " + page + " to update list");
   }
   
   public boolean hasUpdatePage(int page) {
	   boolean result = false;
	   if (pendingUpdatePages == null || pendingUpdatePages.size() <=0) return result;
	   for (int i = 0; i < pendingUpdatePages.size(); i++) {
		   if (page == (pendingUpdatePages.get(i)).intValue()) {
			   result = true;
			   break;
		   }
	   }
	   return result;
   }

   public void removeUpdatePage(int page) {
	   if (pendingUpdatePages != null) {
		   for (int i = 0; i < pendingUpdatePages.size(); i++) {
			   if (page == (pendingUpdatePages.get(i)).intValue()) {
				   pendingUpdatePages.remove(i);
				   log("Removed page " + page + " from update list");
				   break;
			   }
		   }
	   }
   }

   public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public boolean hasLastPageError() {
		return lastPageError;
	}

	public void setLastPageError(boolean lastPageError) {
		this.lastPageError = lastPageError;
	}

	public int getErrorPage() {
		return errorPage;
	}

	public void setErrorPage(int errorPage) {
		this.errorPage = errorPage;
	}

   /** PRIVATE CLASS DOCUMENT OPENER **/
   
	private class DocumentOpener extends Thread {
		
		private String openCommand = null;
		private DataSource source = null;
		private EventSink listener = null;
		private boolean aborted = false;
		private jiLogger logger = null;
		private ConversionRequest options;

		public DocumentOpener(DataSource docRef, String openCom, 
								EventSink progListen,jiLogger logger, ConversionRequest options) {
			source = docRef;
			openCommand = openCom;
			listener = progListen;
			this.logger = logger;
		   this.options = options;
		}
		
		@Override
		public void run() {
			// Set before the open begins, so a renderPage call arriving meanwhile does not start a
			// second open.
			opening = true;
			int openStatus = 0;
			
			sendStatus(listener,MessageLookup.get(1504,logName),-1,options);
			
			try {
        			openStatus = renderer.open(new StreamSource2(source),openCommand);
			}catch (Exception e) {
				jiLogManager.handleException(logName,e);
				// An exception is treated as status 32, which counts as a failed open.
				openStatus = 32;
			}
			
			sendStatus(listener,"",-1,options);

			// 0 is clean and 1 to 31 are non-fatal; 1024 and 2048 are logged on their own. Other
			// statuses from an OfficeFilterKind filter record code 1853.
			if (openStatus == 0) {
				logger.log("Document opened without errors");
			} else if (openStatus < 32) {
				logger.log("******** Document contained non-fatal errors, status: " + openStatus);
			} else if (openStatus == 1024) {
				logger.log("******** Document open aborted, last page processed: " + pageCount);
			} else if (openStatus == 2048) {
				logger.log("******** Document contains invalid fonts, last page processed: " + pageCount);
			} else if (officeFilter instanceof OfficeFilterKind) {
				logger.log("******** Could not open doc, status: " + openStatus + ", last page processed: " + pageCount);
				setErrorCode(1853);
			} else {
				logger.log("******** Status: " + openStatus + ", last page processed: " + pageCount);  	
				
			}

			// Any status of 32 or more, including 1024 and 2048, truncates the document for
			// OfficeFilterKind filters. Stopping the wait thread then ends renderPage's wait
			// without waiting for the timeout.
			if (openStatus >= 32 && officeFilter instanceof OfficeFilterKind) {
				setLastPageError(true);
				setErrorPage(pageCount);					
				try {
					stopWaitThread();
				} catch (Exception e) {
					jiLogManager.handleException(logName,e);
				}
			}
		}
	}
	

	   
	   /**
	    * Repeatedly sends a progress event with the current status text until stopped.
	    */
	   class StatusPoller implements Runnable {
	   	
	   	private Object owner;
	   	private String logName;
	   	private String statusText;
	   	private boolean notifyEnabled;
	   	private EventSink listener;
	   	private boolean stopped = false;
	   	private int step = 10;
	   	private int sleepMs = 300;
	   	
	   	public StatusPoller(Object owner,EventSink listener,boolean enabled,String logName) {
	   		this.owner = owner;
	   		this.logName = logName;
	   		notifyEnabled = enabled;
	   		this.listener = listener;
	   	}

	   	synchronized void setStatus(String text) {
	      		statusText = text;
	      }
	   	
	   	synchronized String getStatus() { return statusText;		}
	   	
	   	synchronized void stop() { stopped = true; }

	   	synchronized boolean isStopped() { return stopped; }
	   	
	   	/**
	   	 * Sends one event every 300 ms with the latest text. The percentage steps by 10 and wraps
	   	 * after 100, so it runs 0, 10, …, 100, 0.
	   	 */
	   	public void run() {
	   		
	   		int percentComplete = 0;
	   		ProgressEvent evt = new ProgressEvent(owner,17,getStatus(),percentComplete);
	   		
	   		while (!isStopped()) {
	   			if (listener != null)
	   				listener.handleEvent(evt);
	   			
	   			StringUtils.sleep(sleepMs,99999,logName);

	   			percentComplete += step;
	   			if (percentComplete > 100)
	   				percentComplete = 0;
	   			evt.setPercent(percentComplete);	
	   			evt.setMessage(getStatus());
	   		}
	   	}
	   }

}
