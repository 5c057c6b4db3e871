/*
 * Ties a hosting id to servlets held in the Handler registry. serve and serveMultipart look up the
 * servlet or multipart handler by id on each call and pass the request on, unregister removes and
 * destroys it, and describe builds an HTML fragment from it. The url and op fields are used only
 * in toString.
 */
package ji.server.control;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.net.RequestException;

/**
 * Describes a servlet hosted under a request operation.
 */
public class HostingInfo
{
  private String url;
  private String op;
  private String id;
  
  private boolean secure;
  private boolean multipart;
  
  public HostingInfo(String op, String id, String url, boolean secure, boolean multipart)
  {
    this.url = url;
    this.op = op;
    this.id = id;
    this.secure = secure;
    this.multipart = multipart;
  }
  
  public String getId()
  {
    return id;
  }
  
  public boolean isMultipart(){
    return multipart;
  }
  
  /**
   * Passes the request to the registered servlet, if any.
   * @param sr
   * @param sp
   * @throws ServletException
   * @throws IOException
   */
  public void serve(HttpServletRequest sr, HttpServletResponse sp) throws ServletException,IOException
  {
    // The lookup runs on every call rather than being cached, so later registrations are picked
    // up; when nothing is registered under id, the response is left untouched.
    HttpServlet s = ji.server.protocol.daejaservlet.Handler.getServlet(id);
    if (s != null){
      s.service(sr,sp);
    }
  }
  
  public void serveMultipart(MultipartControlRequest pc) throws IOException,ServletException,RequestException
  {
    ModuleRequestHandler s = ji.server.protocol.daejaservlet.Handler.getMultipartHandlerServlet(id);
    if (s != null){
      s.handle(pc);
    }
  }
    
  public void unregister()
  {
    // destroy is called only on a servlet that unRegisterServlet actually returned, so an unknown
    // id does nothing.
    HttpServlet s = ji.server.protocol.daejaservlet.Handler.unRegisterServlet(id);
    if (s != null){
      s.destroy();
    }
  }
  
  public String toString()
  {
    return "hosting info [url=" + url + ", op=" + op + ", id=" + id + "]";
  }
  
  public String describe(){
    StringBuffer sb = new StringBuffer();
    HttpServlet s = ji.server.protocol.daejaservlet.Handler.getServlet(id);
    // Returns an empty string when no servlet is registered. Otherwise it returns the servlet
    // info, then toString, then an hr separator, so several descriptions can be joined into one
    // page.
    if (s != null)
    {
      sb.append(s.getServletInfo());
      sb.append(toString());
      sb.append("<hr>");
    }
    return sb.toString();
  }
}
