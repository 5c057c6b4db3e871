package ji.server.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.net.multipart.ParameterUtil;
import ji.res.LicenseChecker;
import view.util.QueryUtil;

import startji.logging.jiLogManager;
import startji.util.TextUtil;

/**
 * This servlet is the entry point used by the ViewONE GWT client code.
 * It streams the JavaScript bootstrap stub for the requested client module.
 */
public class ClientEntryPointServlet extends ResourceServlet
{
  private static final long serialVersionUID = -6462360973806124024L;
  private static final byte newline = ("\n").getBytes()[0];

  private byte[] bootstrapScript;
  private String stubTemplate = " var viewoneLoader = new ViewOneBootstrap();\n" +
                                "viewoneLoader.addMetaTag('##GWT_PROJECT##::gwt:property', 'baseUrl=##VIEWONE_BASE_URL##');\n" +
                                "viewoneLoader.loadScript('viewoneLoader', '##VIEWONE_SCRIPT_URL##', '##VIEWONE_PARAMS##');\n";
  private ArrayList entries = null;

  protected String getServerLicenseName()
  {
    return "Client Entry Point";
  }

  public void init(ServletConfig config) throws ServletException
  {
    super.init(config);
    entries = new ArrayList(2);
    entries.add(new ClientEntry("viewone_ajax",
                                "viewone.htmlviewer",
                                "viewone.cache.js",
                                true,
                                true));
    entries.add(new ClientEntry("jslogger",
                                "viewone.clientlogger",
                                "jslogger.cache.js",
                                false,
                                false));

    // cache the bootstrapping script
    //
    try
    {
      bootstrapScript = readResource("ji/server/servlet/viewonebootstrap.js");
    }
    catch (IOException ex)
    {
      jiLogManager.handleException(logName,ex);
      throw new javax.servlet.ServletException(ex.getMessage());
    }
  }

 /**
   * Reads a text resource through the class loader.
   *
   * @param resource The name of the resource to be loaded
   * @return A byte array containing the resource encoded as UTF-8
   */
  private byte[] readResource(String resource) throws IOException
  {
    byte[] data = null;
    InputStream is = getClass().getClassLoader().getResourceAsStream(resource);
    if (is == null)
    {
      throw new java.io.IOException("ERROR: bootstrap JavaScript file for HTML Viewer is missing.");
    }
    else
    {
      StringBuffer sb = new StringBuffer();
      InputStreamReader rdr = new java.io.InputStreamReader(is);
      try
      {
      char[] buf = new char[2048];
      int cnt;
      while ((cnt = rdr.read(buf)) != -1)
      {
        for (int i=0;i<cnt;i++)
        {
          switch (buf[i])
          {
            default:
              sb.append(buf[i]);
          }
        }
      }
      data=sb.toString().getBytes("UTF-8");
      }
      finally
      {
        rdr.close();
      }
    }
    return data;
  }


  protected void doGet(HttpServletRequest request, HttpServletResponse response)
          throws ServletException, IOException
  {
    applyCorsHeaders(request,response,false);
    ClientEntry entry = findEntry(request);
    if (entry!=null)
    {
      if (jiLogManager.isTrace(24))
        log("Streaming Javascript stub for " + entry.moduleName );
      streamStub(request,response,entry);
    }
    else
    {
      Date now = new Date();
      response.setDateHeader("Date",now.getTime());
      response.setDateHeader("Expires",now.getTime()-86400000);
      response.setHeader("pragma","no-cache");
      response.setHeader("Cache-control","no-cache, no-store, must-revalidate");
      response.setContentType("text/javascript");
      PrintWriter out = new PrintWriter(response.getOutputStream(),true);
      out.println("alert('Invalid URL - no Service');");
      out.close();
    }
  }

  private ClientEntry findEntry(HttpServletRequest request)
  {
    String op = ParameterUtil.clean(request.getParameter("op"));
    for (Iterator i = entries.iterator();i.hasNext();)
    {
      ClientEntry entry = (ClientEntry)i.next();
      if (op.equals(entry.op))
        return entry;
    }
    return null;
  }

  private void streamStub(HttpServletRequest request,HttpServletResponse response,ClientEntry entry)
      throws UnsupportedEncodingException, IOException
  {
    long timeStamp = new Date().getTime();
    // Personalize the stub

    response.setDateHeader("Date",timeStamp);
    response.setDateHeader("Expires",-1);
    response.setHeader("pragma","no-cache");
    response.setHeader("Cache-control","no-cache, no-store, must-revalidate");
    response.setContentType("text/javascript");

    String stub = new String(stubTemplate);
    String url = getRequestUrl(request);

    StringBuffer params = null;
    String gwtBase = request.getParameter("gwtBase");

    // Parameters are added by servlet parameter name, so add in any that are present
    // from an HTML page linking to the servlet
    //
    for (Enumeration en=request.getParameterNames();en.hasMoreElements();)
    {
      String param = (String)en.nextElement();
      url = QueryUtil.addParameter(url,param,request.getParameter(param));
    }

    // Add the server version when one is available
    String version = LicenseChecker.getVersion(logName,true);
    if (version!=null)
      url = QueryUtil.setParameter(url,"v",version);

    // kill off references in the URL to a specific file selection
    url = QueryUtil.removeParameter(url,"file");
    // now insert the op required to select JAR resources
    url = QueryUtil.setParameter(url,"op","resource");
    // add in the selection for this bootstrap stub
    String scriptUrl = QueryUtil.addParameter(url,"file",entry.file);

    // Get the URL to the servlet for the location of the GWT base
    // if this was not handled in a previous step
    String servletBase = QueryUtil.truncateAt(url,"file=");
    if (gwtBase==null)
      gwtBase = servletBase;

    // fill in template fields
    stub = TextUtil.replace(stub,"##GWT_PROJECT##",entry.moduleName);
    stub = TextUtil.replace(stub,"##VIEWONE_SCRIPT_URL##",escapeJs(scriptUrl));
    stub = TextUtil.replace(stub,"##VIEWONE_BASE_URL##",escapeJs(gwtBase));
    if (params==null)
      stub = TextUtil.replace(stub,"##VIEWONE_PARAMS##","");
    else
      stub = TextUtil.replace(stub,"##VIEWONE_PARAMS##",escapeJs(params.toString()));

    // Encode the stub as UTF-8
    byte[] contents = stub.getBytes("UTF-8");


    // use binary stream of data
    ServletOutputStream stream = response.getOutputStream();

    stream.write("// If you can see this then the ViewONE HTML Edition server is running successfully".getBytes("UTF-8"));
    // Pad with blank lines before the bootstrap script
    for (int i=0;i<100;i++)
    {
      stream.write(newline);
    }

    stream.write(bootstrapScript);
    stream.write(contents);
    if (entry.reportInstance)
      stream.print("\nviewoneLoader.com_viewone_instance = " + nextClientInstance(request) + ";");
    if (entry.reportLoaderInstance)
    {
      stream.print("\nviewoneLoader.com_viewone_instancel = ");
      includeResource(request,response,this.getCleanRequestPath(request));
      stream.print(";\n");
    }

    stream.flush();
  }


  private static String escapeJs(String s)
  {
    StringBuffer sb = new StringBuffer(s.length());
    for (int i=0;i<s.length();i++)
    {
      char c = s.charAt(i);
      if (c=='\\' || c=='\'' || c=='"' || c<0x20 || c==0x2028 || c==0x2029)
        sb.append("\\u").append(Integer.toHexString(0x10000 | c).substring(1));
      else
        sb.append(c);
    }
    return sb.toString();
  }

  private int nextClientInstance(HttpServletRequest request) {

    synchronized (request.getSession())
    { // get the session attribute which counts the loading of the page
      Integer inst = (Integer)request.getSession().getAttribute("clientInstance");
      if (inst==null)
        inst = new Integer(1);
      else
        inst = new Integer(inst.intValue()+1);
      request.getSession().setAttribute("clientInstance",inst);
      return inst.intValue();
    }
  }


  private class ClientEntry
  {
    private ClientEntry(String module,String op,String file,boolean reportInstance,boolean reportLoaderInstance)
    {
      this.moduleName = module;
      this.op = op;
      this.file = file;
      this.reportInstance = reportInstance;
      this.reportLoaderInstance = reportLoaderInstance;
    }

    String op;
    String file;
    String moduleName;
    boolean reportInstance;
    boolean reportLoaderInstance;
  }

}
