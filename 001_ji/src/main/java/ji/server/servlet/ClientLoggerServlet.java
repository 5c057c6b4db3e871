/*
 * Stores browser-side log output in one file per session under a working logs folder and serves it
 * back. init extracts resources unless in development mode, builds a ResourceLoader, and creates
 * or empties the logs folder. doPost appends the request body to the caller's session file after
 * passing it through a TranslatingInputStream whose translator looks tokens up in a properties
 * map. doGet either forwards to this servlet's own path to stream an existing file or returns a
 * small HTML page that loads the log viewer script, and clearLog resets the file. A session
 * binding listener deletes a session's file when it is unbound.
 */
package ji.server.servlet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.Locale;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import ji.io.StreamUtils;
import ji.server.util.InitException;
import ji.server.util.ServerSupport;
import app.streamer.servlet.BaseServlet;
import view.util.ContextUtil;
import view.util.TranslatingInputStream;
import view.util.QueryUtil;
import view.util.BoolParser;
import view.util.StreamerContext;

import startji.logging.jiLogManager;
import startji.util.TextUtil;

public class ClientLoggerServlet extends BaseServlet
{
  private static final long serialVersionUID = -5853136541054799584L;

  /**
   * Message text keyed by the decimal form of an integer, loaded on the first POST and reloaded on
   * a refresh request or, in development mode, when the file on disk is newer; it is shared by all
   * requests.
   */
  private java.util.Properties logMap = null;
  /**
   * Last modification time seen by hasNewerResource; it starts at 0, so the first existing file
   * counts as newer.
   */
  private long lastRefresh;

  /**
   * True only when the mode init parameter equals development ignoring case; it makes resource
   * reads use serverLocation and turns on change checks.
   */
  private boolean development = false;
  /**
   * Development resource base, given a trailing slash in init when not empty.
   */
  private String serverLocation = null;
  private ResourceLoader logFiles;
  /**
   * Set in init only once the logs folder exists; logFile resolves every session file inside it.
   */
  private File logDirectory=null;

  public void init(ServletConfig config) throws ServletException
  {
    super.init(config);
    String mode = config.getInitParameter("mode");
    if (mode != null && mode.toLowerCase(Locale.ENGLISH).equals("development"))
    {
      // In development mode resources are read from the server location
      // and reloaded when they are updated.
      this.development = true;
    }

    serverLocation = config.getInitParameter("jiserverLocation");
    if (!BoolParser.isEmpty(serverLocation))
    {
      // Adds a trailing slash, so /srv/ji becomes /srv/ji/.
      if (!serverLocation.endsWith("/"))
        serverLocation = serverLocation + '/';
    }

    try
    {
      File resourcePath = null;
      // In development mode nothing is extracted and resourcePath reaches the ResourceLoader as
      // null.
      if (!development)
      {
        resourcePath = ServerSupport.extractResources(this,true,this.logName,this.getClass().getClassLoader(),ContextUtil.current());
      }

      logFiles = new ResourceLoader(this.logName,resourcePath,this);

      // find the work directory
      File workFolder = getWorkingFile(config.getServletContext(),"logs",this.serverContext);
      if (!workFolder.exists())
      {
        // we need to create the folder where client logs will be saved
        boolean created = false;
        try
        {
          // mkdirs reports failure by returning false rather than throwing, which is why the
          // result is checked separately below.
          created = workFolder.mkdirs();
        }
        catch (Exception ex)
        {
          throw new InitException("Could not create directory to contain client logs: " + workFolder.getAbsolutePath() + " - " + ex.toString());
        }

        if (!created)
          throw new InitException("Could not create log directory: " + workFolder.getAbsolutePath());
      }
      else
      {
        // clean out any uncleared log files
        //
        String[] files = workFolder.list();
        // list returns null when the folder cannot be read, and then nothing is deleted.
        if (files!=null)
        {
          for (int i=0; i< files.length; i++)
          {
            File logFile = new File(workFolder,files[i]);
            try
            {
              // Files left from an earlier run are removed one by one; a failure on one file is
              // ignored so the others are still tried.
              logFile.delete();
            }
            catch (Exception ex) {}

          }
        }
      }
      // logDirectory is only set to a folder that exists after creation or cleanup.
      if (workFolder.exists())
      {
        this.logDirectory = workFolder;
      }
    }
    catch (Exception ex)
    {
      jiLogManager.handleException(mode,ex);
      // Any failure above, including an InitException from folder creation, stops the servlet from
      // starting.
      throw new javax.servlet.ServletException("Unable to start: " + ex.getMessage());
    }
  }

  /**
   * Closes the resource loader and drops the directory before the base class shuts down; the null
   * check makes a repeated call harmless.
   */
  public void destroy()
  {
    if (this.logFiles!=null)
    {
      logFiles.close();
      logFiles = null;
    }

    logDirectory = null;
    super.destroy();
  }

  /**
   * Prefers an explicit sessionid request parameter and falls back to the current session's id,
   * creating a session if none exists.
   */
  private String getLogId(HttpServletRequest request)
  {
    String id = request.getParameter("sessionid");
    if (id==null)
      id = request.getSession().getId();
    return id;
  }


  /**
   * Maps a log id to a file inside logDirectory and returns null when its canonical path lies
   * outside it; for example, an id of ../x resolves above the folder and is rejected. A
   * canonicalization error also yields null.
   */
  private File logFile(String logId)
  {
    File file = new File(logDirectory,logId);
    try
    {
      // The trailing separator means only children of the folder match, so a sibling such as logs2
      // does not pass as logs.
      String base = logDirectory.getCanonicalPath() + File.separator;
      if (!file.getCanonicalPath().startsWith(base))
        return null;
    }
    catch (IOException ex)
    {
      return null;
    }
    return file;
  }

  protected void doGet(HttpServletRequest request, HttpServletResponse response)
          throws ServletException, IOException
  {
    String logId = getLogId(request);
    if (logId!=null)
    {
      try
      {        
        File logFile = logFile(logId);
        if (logFile==null)
        {
          response.sendError(404);
          return;
        }

        String act = request.getParameter("act");
        if (act!=null)
          act = act.toLowerCase(Locale.ENGLISH);

        // Both updating and download need an existing file, and the request is forwarded to the
        // same servlet path with op=log and the URL-encoded absolute path.
        if ("updating".equals(act) || "download".equals(act))
        {
          if (logFile.exists())
          {
            String dl = "";
            // Forward to the local resource streamer
            String path = URLEncoder.encode(logFile.getAbsolutePath(),"UTF-8");
            String op = request.getServletPath() + "?op=log&act="+act+"&file="+path+dl;
            getServletContext().getRequestDispatcher(op).forward(request,response);
            return;
          }
          // A missing file means nothing has been logged yet, so the answer is 204 with an empty
          // plain-text body.
          response.setContentType("text/plain");
          response.setStatus(HttpServletResponse.SC_NO_CONTENT);
          response.setContentLength(0);
          return;
        }
        // Stream out the client log as an HTML file.
        String fil = request.getParameter("file");
        // The file name comes from the query or, when that is absent or empty, from the extra path
        // after the servlet mapping.
        if (fil == null||fil.length()==0 )
        {
          fil = request.getPathInfo();
        }
        // Any name containing clientlog.html gets a generated page; other names fall through to
        // the 404 at the end.
        if (fil!=null && fil.indexOf("clientlog.html")!=-1)
        {

          // create the URL which will point to this local resource
          String logUrl = "?" + request.getQueryString();
          // The log URL is the current query without file, and the script URL is that query with
          // op replaced, so both keep this request's other parameters such as sessionid.
          logUrl = QueryUtil.removeParameter(logUrl,"file");
          String file = QueryUtil.setParameter(logUrl,"op","com.viewone.clientlogger");

          String content = "<!doctype html>\n" +
                           "<html>\n" +
                           "<head>\n" +
                           "\n" +
                           "   <meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">\n"+
                           "\n" +
                           "   <title>Client Console Log</title>\n" +
                           "   <script defer=\"true\" type=\"text/javascript\" language=\"javascript\" src=\"##JAVASCRIPT_FILE##\"></script>\n" +
                           "</head>\n" +
                           "<body>\n" +
                           "   <div id=\"logText\" logurl=\"##LOGURL##\"></div>\n" +
                           "</body>\n" +
                           "</html>\n";
          
          content = TextUtil.replace(content,"##LOGURL##",logUrl);
          content = TextUtil.replace(content,"##JAVASCRIPT_FILE##",file);

          response.setContentType("text/html");
          response.setContentLength(content.length());
          PrintWriter out = new PrintWriter(response.getOutputStream(), true);
          out.write(content);
          out.close();
          return;
        }
      }
      catch (Exception ex)
      {
        // Errors are logged under the log id, and the request then falls through to the 404.
        jiLogManager.handleException(logId,ex);
      }
    }
    // Reached when no branch above returned, including an unmatched file name or an exception.
    response.sendError(404);
  }

  protected void doPost(HttpServletRequest request, HttpServletResponse response)
          throws ServletException, IOException
  {
    // Posts always write to the caller's own session log, while doGet accepts a sessionid
    // parameter.
    String id = request.getSession().getId();
    if (id!=null)
    {
      // act=delete is handled before any other file work and only resets the existing log.
      if ("delete".equals(request.getParameter("act")))
      {
        clearLog(request,response);
        return;
      }

      try
      {
        // We need a log file for this session
        //

        File logFile = logFile(id);
        // An id that resolves outside the log folder ends the request with no write and no error
        // status.
        if (logFile==null)
          return;

        // Any refresh parameter, whatever its value, forces the log map to reload below.
        boolean initialisePropertyTable = request.getParameter("refresh")!=null;

        // read stream from http request and pass it to writer to create
        // file in specified location

        String encoding = request.getCharacterEncoding();

        if (!logFile.exists())
        {
          // createNewFile returns false when the file already exists by then, and this request
          // then returns without writing.
          if (!logFile.createNewFile())
            return;

          // The attribute check registers the cleaner only once per session.
          if (request.getSession().getAttribute("logfilelistener")==null)
          {
            // Attach an object listener to clear the log file on session loss
            LogFileCleaner listener = new LogFileCleaner(logFile);
            request.getSession().setAttribute("logfilelistener",listener);
          }

        }
        if (logFile.canWrite())
        {
          OutputStreamWriter fw = null;
          try
          {
            // The Log map needs to be loaded before we can translate the log data
            // but the refresh is optional
            if (hasNewerResource("resources/logMap/logMap.properties") || this.logMap==null || initialisePropertyTable)
            {
              // refresh the message property map from a properties file
              logMap = new java.util.Properties();
              // A null stream leaves logMap as a new empty Properties.
              InputStream fis = openLogMapResource("resources/logMap/logMap.properties",response.getBufferSize());
              if (fis != null)
              {
                try
                {
                  logMap.load(fis);
                }
                finally
                {
                  StreamUtils.close(fis);
                }
              }
            }

            ServletInputStream sis = request.getInputStream();
            // Each string handed to the translator goes through StreamerContext.toInt and is
            // looked up by its decimal form, so a value converting to 42 maps to property 42.
            TranslatingInputStream ais = new TranslatingInputStream(sis,new TranslatingInputStream.Translator() {        

              public String translate(String s)
              {
                int msg = StreamerContext.toInt(s);
                return logMap.getProperty(String.valueOf(msg));
              }
            });
            BufferedReader br = new BufferedReader(new InputStreamReader(ais,encoding));

            // Append mode keeps earlier posts, so the file grows by one request body at a time in
            // the request's character encoding.
            fw = new OutputStreamWriter(new FileOutputStream(logFile,true),encoding);
            StreamUtils.copy(br,fw,1024);
          }
          catch (java.io.IOException ioEx)
          {            
            // Lose the error but just keep going
          }
          // Runs after a successful copy and after a swallowed IOException alike.
          StreamUtils.close(fw);
        }
      }
      catch (Exception ex)
      {
        jiLogManager.handleException(id,ex);
      }

    }
  }

  /**
   * Keeps track of when the last refresh occurred and returns true if
   * the resource on disk is newer. Only applies in development mode.<br>
   * If a resource is only available from the JAR file then it cannot be
   * newer.
   */
  private boolean hasNewerResource(String resource)
  {
    if (development)
    {
      String filepath = this.serverLocation + "/viewone_ajax/" + resource;
      File nf = new File(filepath);
      if (nf.exists())
      {
        // Only strictly newer times reload, and lastRefresh moves forward so the same change is
        // reported once.
        if (nf.lastModified() > lastRefresh)
        {
          lastRefresh = nf.lastModified();
          return true;
        }
      }
    }
    return false;
  }

  protected void clearLog(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {

    response.setContentType("text/html; charset=UTF8");
    String id = request.getSession().getId();

    if (id!=null)
    {
      File logFile = logFile(id);
      if(logFile!=null && logFile.exists())
      {
        // The file is deleted, recreated and given one line saying when it was cleared, so later
        // posts append after that line.
        logFile.delete();
        logFile.createNewFile();
        FileOutputStream fos = new FileOutputStream(logFile);

        try
        {
          fos.write(("Log Cleared at " + BoolParser.format(BoolParser.now(),Locale.ENGLISH) + "\n").getBytes("UTF8"));
        }
        finally
        {
          StreamUtils.close(fos);
        }
      }
    }
  }

  protected String getServerLicenseName()
  {
    return "Client Logging";
  }

  protected String getBuildVersion()
  {
    return null;
  }

  /**
   * Builds the path under ji/server/viewone_ajax, or under serverLocation in development mode when
   * a location is set, and has the ResourceLoader open it with the given buffer size.
   */
  private InputStream openLogMapResource(String path,int bufferSize) throws java.io.IOException
  {

    // The path given as a parameter is relative to the "viewone_ajax" web file
    // root.    
    String absolutePath = "ji/server/viewone_ajax/" + path;
    if (development && serverLocation!=null)
      absolutePath = this.serverLocation + "/viewone_ajax/" + path;

    return logFiles.openResourceStream(absolutePath,bufferSize,development);
  }

  /**
   * Class instance registered to listen for when the session has gone and the
   * log should be removed from the temporary disk area.
   */
  private class LogFileCleaner implements HttpSessionBindingListener
  {
    File logFile;

    private LogFileCleaner(File logFile)
    {
      this.logFile = logFile;
    }

    public void valueBound(HttpSessionBindingEvent e) {}

    /**
     * Runs when the attribute is removed or the session ends and deletes that session's log file,
     * ignoring any failure.
     */
    public void valueUnbound(HttpSessionBindingEvent e)
    {
      if (logFile!=null)
      {
        try
        {
          if (logFile.exists())
            logFile.delete();
        }
        catch (Exception ex) {}
      }
    }
  }

}
