package app.streamer.servlet;

import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.info.LicenseInfoDTO;
import ji.info.LicenseInfoProvider;
import ji.info.jiLicDTO;
import ji.io.DataSource;
import ji.io.FileOutput;
import ji.io.LicenseSession;
import ji.io.StreamUtils;
import ji.io.TempFileFactory;
import ji.net.RequestException;
import ji.net.UrlEncoder;
import ji.server.util.InitException;
import ji.server.util.RequestLogger;
import ji.server.util.ServerProperties;
import ji.streamer.cache.DocumentStore;
import ji.streamer.client.DocumentRequestContext;
import ji.streamer.splitter.HtmlViewerSplitter;
import ji.streamer.splitter.SplitterException;
import ji.streamer.splitter.SplitterKey;
import view.toolkit.ViewerToolkit;
import view.util.BoolParser;
import view.util.DtoSerializer;
import view.util.EnvironmentCheck;
import view.util.MimeTypes;

import startji.logging.jiLogManager;

public class TileStreamerServlet extends HtmlViewerServlet
{
  private static final long serialVersionUID = 1873261987813481846L;

  private int modifiedTileCheckTime = -1;

  @Override
  protected String getServerLicenseName()
  {
    return "HTMLViewer tile service";
  }

  @Override
  protected LicenseSession createLicense(Properties props,
	  ServletConfig config)
  {
    LicenseSession license = super.createLicense(props, config);
    if (license != null)
    {
      license.setPlatform("stellent");
      EnvironmentCheck.setEnabled(false);
    }
    return license;
  }

  @Override
  protected boolean isLicensed(LicenseSession license, String feature)
  {
    return true;
  }

  @Override
  public void init(ServletConfig config) throws ServletException
  {
    super.init(config);
    gzipEnabled = false;
  }

  @Override
  public boolean initSubParameters(ServletConfig config)
	  throws InitException, ServletException
  {
    boolean status = super.initSubParameters(config);
    modifiedTileCheckTime = (int) ServerProperties
	    .getDurationParam(getProperties(), "modifiedTileCheckTime",
		TimeUnit.MINUTES, "30m", "-1", this);
    return status;
  }

  @Override
  protected void sendVersionHeader(HttpServletRequest req,
      HttpServletResponse resp)
  {
    super.sendVersionHeader(req, resp);
    applyCorsHeaders(req, resp, false);
  }

  @Override
  protected void doOptions(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException
  {
    String corsOrigin = req.getHeader("Origin");
    if (!BoolParser.hasValue(corsOrigin))
    {
      super.doOptions(req, resp);
    }
    else
    {
      applyCorsHeaders(req, resp, true);
    }
  }

  @Override
  protected boolean allowsAnonymous()
  {
    return false;
  }

  @Override
  protected void handleViewerRequest(HttpServletRequest request,
      HttpServletResponse response, RequestContext context)
      throws
      RequestException,
      IOException,
      ServletException,
      SplitterException
  {
    if (context.isPingOp())
    {
      // Do not cache ping result
      response.addHeader("Cache-Control", "no-cache");
      response.addHeader("Expires", "0");
      return;
    }
    if (context.isInfo())
    {
      if (jiLogManager.isTrace(36))
      {
        log("Meta data request received");
      }
      
      // Ensure a client registration for this request.
      if (handleClientRegistration(request, response, context, false))
      {
        return;
      }
      sendMetaData(context, response);
    }
    else if (context.isDocnRequested())
    {
      if (jiLogManager.isTrace(36))
      {
        log("DocN parameter file request received");
      }

      ResponseHandler handler = new ResponseHandler.StreamResponseHandler();
      sendAnnotationData(context, response, handler);
    }
    else if (context.isAnnotations())
    {
      LicenseSession license = getLicense();
      if (license.hasFeature("annotate").isEnabled())
      {
        if (context.isPost())
        {
          if (jiLogManager.isTrace(36))
          {
            log("Annotation data post received");
          }
          proxyAnnotationPost(context, response);
        }
        else
        {
          if (jiLogManager.isTrace(36))
          {
            log("Annotation data request received");
          }

          ResponseHandler handler = new ResponseHandler.PropertiesResponseHandler(logName);
          sendAnnotationData(context, response, handler);
        }
      }
      else
      {
        sendError2(request, response, "Annotations not licensed", null, "en");
      }
    }
    else if (context.isAnnotResources())
    {
      if (jiLogManager.isTrace(36))
      {
        log("Annotation resource request");
      }

      sendThumbnail(context, response);
    }
    else if (context.isLicenseOp())
    {
      if (jiLogManager.isTrace(36))
      {
        log("L MetaData Request received.");
      }
      sendLicenseInfo(context, response);
    }
    else if (context.isDocumentRequest())
    {
      if (handleClientRegistration(request, response, context, true))
      {
        // There was a problem, just return.
        return;
      }

      if (context.isDatasourceDataPresent())
      {
        if (jiLogManager.isTrace(36))
        {
          log("Tile request with annots received");
        }
        sendTile(context, response, true);
      }
      else
      {
        if (jiLogManager.isTrace(36))
        {
          log("Tile request received");
        }
        sendTile(context, response, false);
      }
    }
  }

  private void proxyAnnotationPost(RequestContext context,
      HttpServletResponse response) throws IOException
  {
    boolean trace = jiLogManager.isTrace(24);

    HttpServletRequest request = context.getRequest();
    ji.server.util.UrlRewriter requestHandler = this.handlerFactory;
    String urlToUse = requestHandler.remapToInternal(
        request.getParameter("originalDocURL"));
    URL url = new URL(urlToUse);
    if (trace)
    {
      log("Annotation URL: " + url.toExternalForm());
    }

    HttpURLConnection con = (HttpURLConnection) url.openConnection();
    con.setRequestMethod("POST");
    con.setDoOutput(true);
    con.setUseCaches(false);
    
    configureConnection(context, con, true);

    RequestBody body = prepareRequestBody(context);
    con.setRequestProperty("Content-Length", body.contentLength);
    con.connect();

    OutputStream conOut = con.getOutputStream();
    if (trace)
    {
      StreamUtils.copy(body.stream, conOut, 2048, true, this);
    }
    else
    {
      StreamUtils.copy(body.stream, conOut, 2048, true);
    }

    int responseCode = con.getResponseCode();
    String responseMessage = con.getResponseMessage();
    if (responseCode != HttpServletResponse.SC_OK)
    {
      response.sendError(responseCode, responseMessage);
    }
    else
    {
      String encoding = con.getContentEncoding();
      String xferEncoding = con.getHeaderField("Transfer-Encoding");
      String contentType = con.getContentType();

      if (null != encoding)
      {
        response.setHeader("Content-Encoding", encoding);
      }
      if (null != contentType)
      {
        response.setContentType(contentType);
      }
      if (null != xferEncoding)
      {
        response.setHeader("Transfer-Encoding", xferEncoding);
      }
      response.setStatus(responseCode);

      if (trace)
      {
        StreamUtils.copy(con.getInputStream(), response.getOutputStream(),
            2048,
            true, this);
      }
      else
      {
        StreamUtils.copy(con.getInputStream(), response.getOutputStream(), 2048,
            true);
      }
    }
    body.stream.close();
  }

  private void sendAnnotationData(RequestContext context,
      HttpServletResponse response, ResponseHandler handler) throws IOException
  {
    // send 'no-cache' headers
    response.addHeader("Expires", "0");
    response.addHeader("Cache-Control", "no-cache");

    ji.server.util.UrlRewriter requestHandler = this.handlerFactory;
    HttpServletRequest request = context.getRequest();
    String urlToUse = requestHandler.remapToInternal(
        request.getParameter("originalDocURL"));
    URL url = new URL(urlToUse);
    sendUrlResponse(url, context, response, handler);
  }

  public void sendUrlResponse(URL url, RequestContext context,
      HttpServletResponse response, ResponseHandler handler) throws IOException
  {

    boolean trace = jiLogManager.isTrace(24);

    if (trace)
    {
      log("Send URL Requesting " + url.toExternalForm());
    }
    HttpURLConnection con = (HttpURLConnection) url.openConnection();
    configureConnection(context, con, false);
    con.connect();

    int responseCode = con.getResponseCode();

    if (trace)
    {
      log("ResponseCode for " + url + " = " + responseCode);
    }
    boolean deliverContent = responseCode == 200;
    if (deliverContent)
    {
      handler.handle(con, response, 1024, trace ? this : null);
    }
    else
    {
      // send some kind of error message to client
      response.sendError(HttpServletResponse.SC_NO_CONTENT);
    }
  }

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException
  {
    if (request.getParameter("comms") != null)
    {
      PrintWriter pw = new PrintWriter(response.getOutputStream(), true);
      pw.println("<html><body>");
      for (int i = 0; i < 256; i++)
      {
        pw.print(' ');
      }
      pw.println();
      pw.flush();
      for (int i = 0; i < 100; i++)
      {
        pw.println("<p>message number " + i + "</p>");
        pw.flush();
      }
      pw.println("</body></html>");
    }
    else
    {
      super.doGet(request, response);
    }
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException
  {
    if (jiLogManager.isTrace(24))
    {
      RequestLogger.logDefault(req, this);
    }
    super.doPost(req, resp);
  }

  @Override
  protected boolean needsGeneration(DocumentCacheEntry docInfo,
      PageInfo pageInfo, DocumentRequestContext context)
      throws IOException
  {
    boolean generate = true;
    if (pageInfo == null)
    {
      return generate;
    }
    if (docInfo != null)
    {
      generate = false;
    }
    return generate;
  }

  /**
   * Paging + Annotation
   */
  private void sendTile(RequestContext context,
      HttpServletResponse response, boolean requestAnnots)
  throws SplitterException, IOException, RequestException
  {
    boolean trace = jiLogManager.isTrace(36);

    DocumentCacheEntry docInfo = null;
    PageInfo pageInfo = null;

    String id = context.getDocumentId();
    int pageNumber = context.getPageNumber();
    if (id == null)
    {
      throw new RequestException(
          "Cannot find document id in the request:" + context);
    }

    docInfo = this.prepareDocument(context);
    if (docInfo == null)
    {
      throw new RequestException(
          "Failed to generate and cache the document and metadata, "
          + "docInfo is null");
    }

    if (docInfo.isLocked())
    {
      try
      {
        if (requestAnnots)
        {
          response.addHeader("Expires", "0");
        }
        else
        {
          addCacheHeaders(context, response, modifiedTileCheckTime);
        }
        pageInfo = docInfo.getPage(pageNumber);
        if (needsGeneration(docInfo, pageInfo, context))
        {
          if (trace)
          {
            log("Generating page meta info (" + pageNumber
                + ") without saving the page itself");
          }
          if (!generatePageFromPool(docInfo, null, context, false, pageNumber))
          {
            throw new SplitterException("Unable to generate cached page");
          }
          // Update pageInfo after the page is generated
          pageInfo = docInfo.getPage(pageNumber);
          if (trace)
          {
            log("Got pageInfo: " + pageInfo);
          }
        }
        else
        {
          if (trace)
          {
            log("page info already generated");
          }
        }
        double docWidth = pageInfo.getWidth();
        double docHeight = pageInfo.getHeight();
        double requestedWidth = context.getWidth();
        double requestedHeight = context.getHeight();
        double widthRatio = requestedWidth / docWidth;
        double zoomLevel = widthRatio;
        if (pageInfo.getScaleX() < pageInfo.getScaleY())
        {
          double heightRatio = requestedHeight / docHeight;
          zoomLevel = heightRatio;
        }

        if (trace)
        {
          log("Generating tiledPage with zoomLevel: " + zoomLevel);
        }

        SerializableMap zoomLevels = pageInfo.getZoom(zoomLevel);
        if (trace)
        {
          log("Tiled Page generated: " + zoomLevels);
        }
        if (zoomLevels != null)
        {
          int startX = context.getX();
          int startY = context.getY();
          int width = context.getTileWidth();
          int height = Math.max(context.getTileHeight(), 2);
          Rectangle regionOfInterest = new Rectangle(startX, startY, width,
              height);
          if (trace)
          {
            log("Requested tile with regionOfInterest: startX:"
                + regionOfInterest.x + ", startY:" + regionOfInterest.y
                + ", width:" + width + ", height:" + height);
          }

          DocumentStore cache = docInfo.getCache();
          if (cache == null)
          {
            cache = documentCache.openCache(docInfo.getPath());
          }

          File docFile = cache.getDocumentFile();
          if (requestAnnots)
          {
            sendTileViaTempFile(context, response, docInfo, cache, docFile,
                zoomLevel, pageNumber, regionOfInterest, pageInfo);
          }
          else
          {
            writeTileToCache(context, response, docInfo, cache, docFile,
                zoomLevel, pageNumber, regionOfInterest, pageInfo, id);
          }
        }
      }
      catch (Exception e)
      {
        log("Error trying to send tile: ", e);
        throw new SplitterException(e.getMessage());
      }
    }
    else
    {
      throw new SplitterException("Document is not renderable");
    }
  }

  private void writeTileToCache(RequestContext context,
      HttpServletResponse response, DocumentCacheEntry docInfo,
      DocumentStore cache, File docFile, double zoomLevel, int pageNumber,
      Rectangle regionOfInterest, PageInfo pageInfo, String id)
  throws IOException, RequestException, SplitterException
  {
    boolean trace = jiLogManager.isTrace(36);
    int dpi = context.getDpi();
    int enhanceMode = context.getEnhanceMode();
    boolean fullScreen = context.isIvEnabled();
    PageImageKey key = new PageImageKey(id, regionOfInterest.x,
        regionOfInterest.y, regionOfInterest.width, regionOfInterest.height,
        zoomLevel, pageNumber, dpi, enhanceMode, fullScreen);

    try
    {
      String name = key.imageFileName();
      if (trace)
      {
        log("Tile name: " + name);
      }
      // Returns true if the generation is necessary false otherwise.
      if (cache.pageResourceNeedsWriting(name))
      {
        OutputStream os = null;
        try
        {
          os = cache.getPageResourceOutputStream(name);

          if (os != null)
          {
            if (trace)
            {
              log("Tile not found in the cache, trying to generate one");
            }
            renderTile(os, context, docInfo, cache, docFile, zoomLevel,
                pageNumber, regionOfInterest);
          }
          else
          {
            if (trace)
            {
              log("Unable to persist tile to disc");
            }
          }
        }
        finally
        {
          StreamUtils.closeQuietly(os);
          // Tell the cache that writing the resource has finished
          cache.finishedWritingPageResource(name);
        }
      }
      // Send the page to the client
      try
      {
        File imgFile = cache.getResourceFile(name);
        if (imgFile == null || !imgFile.exists())
        {
          throw new SplitterException("Unable to generate tile");
        }
        else
        {
          if (trace)
          {
            log("Tile in cache");
          }
          sendPage(imgFile, pageInfo, docInfo, response, context, gzipEnabled,
              true, "image/png");
          if (trace)
          {
            log("Tile file is sent");
          }
        }
      }
      finally
      {
        // Let the cache control the deletion of the temp file.
        cache.deleteResource(name);
      }
    }
    finally
    {
      cache.release();
    }
  }

  private void sendTileViaTempFile(RequestContext context,
      HttpServletResponse response, DocumentCacheEntry docInfo,
      DocumentStore cache, File docFile, double zoomLevel, int pageNumber,
      Rectangle regionOfInterest, PageInfo pageInfo) throws Exception
  {
    boolean trace = jiLogManager.isTrace(36);
    String name = TempFileFactory.getInstance(logName).newTempFilePath();
    File tempFile = new File(name);
    try
    {
      FileOutput os = null;
      try
      {
        DataSource dataSource = new DataSource(tempFile.getAbsolutePath(), true,
            false, 0, false, false,
            logName, false, true, false);
        os = new FileOutput(dataSource);
        renderTile(os, context, docInfo, cache, docFile, zoomLevel, pageNumber,
            regionOfInterest);
      }
      finally
      {
        StreamUtils.closeQuietly(os);
      }

      if (tempFile == null || !tempFile.exists())
      {
        throw new SplitterException("Unable to generate tile");
      }
      else
      {
        if (trace)
        {
          log("Tile in cache");
        }
        sendPage(tempFile, pageInfo, docInfo, response, context, gzipEnabled,
            true, "image/png");
        if (trace)
        {
          log("Tile file is sent");
        }
      }
    }
    finally
    {
      cache.release();
      if (tempFile != null && tempFile.exists())
      {
        try
        {
          tempFile.delete();
        }
        catch (Exception ee)
        {
          // ignore
        }
      }
    }
  }

  private void renderTile(OutputStream outputStream, RequestContext context,
      DocumentCacheEntry docInfo, DocumentStore cache,
      File docFile, double zoomLevel, int pageNumber, Rectangle regionOfInterest)
      throws RequestException, IOException
  {
    boolean trace = jiLogManager.isTrace(36);
    String id = context.getDocumentId();
    if (trace)
    {
      log("Opening document with docID: " + id);
    }

    SplitterKey key = new SplitterKey(id, cache, false, context, docInfo.getLabel(),
        context.getRelevance());
    HtmlViewerSplitter splitter = null;

    try
    {
      splitter = (HtmlViewerSplitter) acquirePoolItem(key);
      splitter.splitAt(docInfo, context.getDocument2(),
          context.getDocumentUrl());

      File safeFile = docFile;
      if (safeFile == null)
      {
        throw new RequestException(
            "Document file is null from the " + "resourceHandler:" + cache);
      }
      String filePath = safeFile.getAbsolutePath();
      if (filePath == null)
      {
        throw new RequestException(
            "Document file path is invalid:" + filePath);
      }

      boolean containAnnot = context.isDatasourceDataPresent();
      if (containAnnot)
      {
        URL url = context.getDataSource()
            .getUrl();
        String annotUrl = url.toExternalForm();
        boolean enabled = context.isAdRequested();
        splitter.showHtml(annotUrl, context.getUrl(), enabled);
      }
      else
      {
        splitter.showHtml(null, null, false);
      }
      // Find out what type of file this is
      ViewerToolkit viewer = splitter
          .getViewer();
      String fileType = viewer.getPageTitle(context.getPageNumber());
      if (trace)
      {
        log("File Type Found:" + fileType);
      }

      if (MimeTypes.mimeTypeFor("pdf").equalsIgnoreCase(fileType))
      {
        splitter.setScaledHeight(context.getTileScale(),
            context.getRelevance());
      }
      else
      {
        // All others set by the RequestContext page size
        splitter.setSize(context.getWidth(), context.getHeight());
        if (trace)
        {
          log("New file size: " + splitter.getBounds());
        }
      }

      if (trace)
      {
        log("ToolkitPoolItem:" + splitter + " is retrieved");
      }

      splitter.selectPage(pageNumber);

      splitter.setScale(zoomLevel);

      if (context.getEnhanceMode() == -1)
      {
        splitter.applyOption(false, 0);
      }
      else
      {
        splitter.applyOption(true, context.getEnhanceMode());
      }

      splitter.setFullScreen(
          context.isIvEnabled());

      if (BoolParser.isFlagSet())
      {
        splitter.refresh();
      }

      splitter.renderTo(outputStream, regionOfInterest);
    }
    catch (Exception e)
    {
      log(null, e);
      if (e instanceof RequestException)
      {
        throw (RequestException) e;
      }
      else
      {
        throw new RequestException(e.getMessage());
      }
    }
    finally
    {
      if (splitter != null)
      {
        returnToPool(splitter);
      }
    }
  }

  private void sendLicenseInfo(
      RequestContext context,
      HttpServletResponse response)
  {
    jiLicDTO dto =
        LicenseInfoProvider.getLicenseInfo(logName,
            getLicense());

    try
    {
      DtoSerializer ds =
          new DtoSerializer(
              dto,
              new Class[]{LicenseInfoDTO.class, LicenseInfoDTO[].class},
              new Class[]
                  {
                      String.class, boolean.class, int.class
                  });
      ds.setPretty(false);
      // Render into Output Stream
      OutputStream sos = response.getOutputStream();
      sos.write(ds.serialize(true).getBytes("UTF-8"));
      sos.flush();
    }
    catch (IOException ioEx)
    {
      log(null, ioEx);
    }
  }

  /**
   * Thumbnails
   */
  private void sendThumbnail(RequestContext context,
      HttpServletResponse response) throws RequestException, IOException, SplitterException
  {
    boolean trace = jiLogManager.isTrace(36);

    DocumentCacheEntry docInfo = null;
    PageInfo pageInfo = null;

    String id = context.getDocumentId();
    if (id == null)
    {
      throw new RequestException("Cannot find document id in the request:" + context);
    }

    docInfo = this.prepareDocument(context);
    if (docInfo == null)
    {
      throw new RequestException("Failed to generate and cache the document and metadata, docInfo is null");
    }

    if (docInfo.isLocked())
    {
      try
      {
        int pageNumber = 1; // always the first page
        addCacheHeaders(context, response, modifiedTileCheckTime);
        pageInfo = docInfo.getPage(pageNumber);
        if (needsGeneration(docInfo, pageInfo, context))
        {
          if (trace)
          {
            log("Generating page meta info (" + pageNumber + ") without saving" +
                " the page itself");
          }
          if (!generatePageFromPool(docInfo, null, context, false, pageNumber))
          {
            throw new SplitterException("Unable to generate cached page");
          }
          // Update pageInfo after the page is generated
          pageInfo = docInfo.getPage(pageNumber);
          if (trace)
          {
            log("Got pageInfo: " + pageInfo);
          }
        }
        else
        {
          if (trace)
          {
            log("page info already generated");
          }
        }

        double zoomLevel = 1.0;

        SerializableMap zoomLevels = pageInfo.getZoom(zoomLevel);
        if (trace)
        {
          log("Tiled Page generated: " + zoomLevels);
        }
        if (zoomLevels != null)
        {
          int startX = 0;
          int startY = 0;
          int width = pageInfo.getWidth();
          int height = pageInfo.getHeight();
          Rectangle regionOfInterest = new Rectangle(startX, startY, width,
              height);
          if (trace)
          {
            log("Requested tile with regionOfInterest: startX:" + regionOfInterest.x
                + ", startY:" + regionOfInterest.y + ", width:" + width + ", height:" + height);
          }

          int dpi = 96;
          int enhanceMode = 0;
          boolean fullScreen = false;
          PageImageKey key = new PageImageKey(id, regionOfInterest.x,
              regionOfInterest.y, regionOfInterest.width, regionOfInterest.height,
              zoomLevel, pageNumber, dpi, enhanceMode, fullScreen);

          DocumentStore cache = docInfo.getCache();
          if (cache == null)
          {
            cache = documentCache.openCache(docInfo.getPath());
          }

          String name = key.imageFileName();
          if (trace)
          {
            log("Tile name: " + name);
          }

          try
          {
            File docFile = cache.getDocumentFile();
            // Returns true if the generation is necessary false otherwise.
            if (cache.pageResourceNeedsWriting(name))
            {
              OutputStream os = null;
              try
              {
                os = cache.getPageResourceOutputStream(name);

                if (os != null)
                {
                  if (trace)
                  {
                    log("Tile not found in the cache, trying to generate one");
                  }
                  renderTile(os, context, docInfo, cache, docFile, zoomLevel,
                      pageNumber, regionOfInterest);
                }
                else
                {
                  if (trace)
                  {
                    log("Unable to persist tile to disc");
                  }
                }
              }
              finally
              {
                try
                {
                  if (os != null)
                  {
                    os.close();
                  }
                }
                finally
                {
                  // Tell the cache that writing the resource has finished
                  cache.finishedWritingPageResource(name);
                }
              }
            }
            // Send the page to the client
            try
            {
              File imgFile = cache.getResourceFile(name);
              if (imgFile == null || !imgFile.exists())
              {
                throw new SplitterException("Unable to generate tile");
              }
              else
              {
                if (trace)
                {
                  log("Tile in cache");
                }
                sendPage(imgFile, pageInfo, docInfo, response, context,
                    gzipEnabled,
                    true, "image/png");
                if (trace)
                {
                  log("Tile file is sent");
                }
              }
            }
            finally
            {
              // Let the cache control the deletion of the temp file.
              cache.deleteResource(name);
            }
          }
          finally
          {
            cache.release();
          }
        }
      }
      catch (Exception e)
      {
        log("Error trying to send tile: ", e);
        throw new SplitterException(e.getMessage());
      }
    }
    else
    {
      throw new SplitterException("Document is not renderable");
    }

  }

  /**
   * Metadata
   */
  private void sendMetaData(RequestContext context, HttpServletResponse response)
  throws RequestException, IOException, SplitterException
  {
    DocumentCacheEntry docInfo = this.prepareDocument(context);
    if (docInfo == null)
    {
      throw new SplitterException(
          "Unable to determine meta data");
    }
    if (!docInfo.isLocked())
    {
      throw new SplitterException("Document is not renderable");
    }
    response.addHeader("Cache-Control", "no-cache");
    PrintWriter pw = new PrintWriter(response.getOutputStream(), true);
    int pageCount = docInfo.getPageCount();
    String preamble = "<?xml version=\"1.0\" ?>";
    String xml = preamble + "<document pageCount=\"" + pageCount + "\" complete=\"" + docInfo.isPrinted()
        + "\" sourceLength=\"" + docInfo.getLastModified() + "\">";
    Iterator pages = context.iteratePages();
    if (pages != null)
    {
      while (pages.hasNext())
      {
        Integer pAge = (Integer) pages.next();
        int pageNumber = pAge.intValue();
        xml += buildPageXml(context, docInfo, pageNumber);

      }
    }
    else
    {
      int pageNumber = context.getPageNumber();
      xml += buildPageXml(context, docInfo, pageNumber);
    }
    xml += "</document>";
    pw.println(xml);
    pw.flush();
    pw.close();
  }


  private String buildPageXml(RequestContext context,
      DocumentCacheEntry docInfo, int pageNumber)
  throws IOException, SplitterException
  {
    boolean trace = jiLogManager.isTrace(36);
    if (pageNumber > 0 && pageNumber <= docInfo.getPageCount())
    {
      PageInfo pageInfo = docInfo.getPage(pageNumber);
      if (needsGeneration(docInfo, pageInfo, context))
      {
        if (trace)
        {
          log("Generating page meta info (" + pageNumber + ") without saving" +
              " the page itself");
        }
        if (!generatePageFromPool(docInfo, null, context, false, pageNumber))
        {
          throw new SplitterException("Unable to generate cached page");
        }
        // Update pageInfo after the page is generated
        pageInfo = docInfo.getPage(pageNumber);
        if (trace)
        {
          log("Got pageInfo: " + pageInfo);
        }
      }
      else
      {
        if (trace)
        {
          log("page info already generated");
        }
      }

    int width = pageInfo.getWidth();
    int height = pageInfo.getHeight();
    double xScale = pageInfo.getScaleX();
    double yScale = pageInfo.getScaleY();
    if(xScale > yScale)
    {
      height = (int) (height * xScale / yScale);
    }
    else if(yScale > xScale)
    {
      width = (int) (width * yScale / xScale);
    }
    int pageRotation = pageInfo.getRotation();

    return "<page number=\"" + pageNumber + "\" width=\"" + width + "\" height=\"" + height +
        "\" xResolution=\"" + pageInfo.getScaleX() + "\"" +
        " yResolution=\"" + pageInfo.getScaleY() + "\"" +
        " entityType=\"" + pageRotation + "\"/>";
    }
    else
    {
      return "";
    }
  }
  @Override
  protected void onLicenseAccepted(LicenseSession license,
      ji.streamer.client.RequestContext context) throws LicenseError
  {
	super.onLicenseAccepted(license, context);
    RequestContext cos = null;
    if (context instanceof RequestContext)
    {
      cos = (RequestContext) context;
    }

    if (null == cos)
    {
      return;
    }

    // Reject requests carrying annotations when the license lacks the
    // annotate feature.
    if ((cos.isAnnotations() || cos.isDatasourceDataPresent())
        && !license.hasFeature("annotate").isEnabled())
    {
      throw new LicenseError("Annotation module is not licensed.");
    }
  }

  private RequestBody prepareRequestBody(RequestContext context)
      throws IOException
  {
    InputStream body = null;
    int contentLength = 0;

    HttpServletRequest request = context.getRequest();
    contentLength = request.getContentLength();
    String contentType = request.getContentType();

    if (null != contentType
        && contentType.startsWith("application/x-www-form-urlencoded"))
    {
      StringBuffer wrappedBody = new StringBuffer();

      Enumeration<String> en = request.getParameterNames();
      String paramName = null;
      String[] paramValues = null;
      while (en.hasMoreElements())
      {
        paramName = en.nextElement();
        paramValues = request.getParameterValues(paramName);
        int i = 0;
        try
        {
          for (; i < paramValues.length; i++)
          {
            wrappedBody.append(paramName).append("=");

            wrappedBody.append(UrlEncoder.encode(paramValues[i], "UTF-8", false, false));

            wrappedBody.append("&");
          }
        }
        catch (Exception ex)
        {
          String value = ((paramValues != null) && (paramValues.length > i)) ? paramValues[i] : "";
          String error = "Encoding error for paramName=" + value;
          log(error, ex);
          throw new IOException(error);
        }
      }
      byte[] bytes = wrappedBody.toString().getBytes();
      contentLength = bytes.length;
      body = new ByteArrayInputStream(bytes);
    }
    else
    {
      body = request.getInputStream();
    }

    RequestBody result = new RequestBody(body, contentLength);
    return result;
  }

  private class RequestBody
  {
    final InputStream stream;

    final String contentLength;

    RequestBody(InputStream stream, int contentLength)
    {
      this.stream = stream;

      this.contentLength = ("" + contentLength);
    }
  }
  
  
  private void configureConnection(RequestContext context, URLConnection con, boolean forwardAllHeaders)
  {
    boolean traceLog = jiLogManager.isTrace(24);
    TileStreamerServlet debugStream = (traceLog) ? this : null;
    AbstractStreamerServlet.addCookies((HttpURLConnection)con, context.getCookies(), debugStream);

    // Annotation requests forward all client headers; others use the
    // 'forwardClientHeadersList' property.
    String forwardHeaders = null;
    if (forwardAllHeaders)
    {
      forwardHeaders = "ALL";
    }
    else
    {
      forwardHeaders = ServerProperties.getString(this.getProperties(), "forwardClientHeadersList", "");
    }

    HttpServletRequest clientRequest = context.getRequest();
    RequestLogger.forwardClientHeaders(clientRequest, (HttpURLConnection)con, forwardHeaders, debugStream);
  }
  
}
