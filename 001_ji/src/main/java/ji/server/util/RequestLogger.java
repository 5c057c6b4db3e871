/*
 * Builds text dumps of parts of an HTTP servlet request (request details, parameters, headers,
 * session and context attributes) and writes each as a single log entry. logSelected and
 * logDefault call the individual dump methods in a fixed order, and each method builds one buffer
 * before logging it. forwardClientHeaders copies chosen incoming headers onto an outgoing
 * HttpURLConnection, logging each decision and a final summary when a logger is given.
 */
package ji.server.util;

import java.net.HttpURLConnection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import ji.logging.jiLogger;
import view.util.ArrayFormatter;
import view.util.StringUtil;

/**
 * Utility for dumping parts of an HTTP Servlet request. */
public class RequestLogger {
    
   /**
    * Dumps run in a fixed order whatever the flag order: request info, parameters, headers,
    * session attributes, then context attributes.
    */
   public static void logSelected(
      HttpServletRequest inRequest, 
      jiLogger logger, 
      boolean logHeaders, 
      boolean logRequest, 
      boolean logParameters,
      boolean logSessionAttributes,
      boolean logContextAttributes)
   {
      if ( logRequest )
         logRequestInfo( inRequest, logger );
      if ( logParameters )
         logParameters( inRequest, logger );
      if ( logHeaders )
         logHeaders( inRequest, logger );
      if (logSessionAttributes)
         logSessionAttributes( inRequest, logger );
      if ( logContextAttributes)
         logContextAttributes(inRequest, logger);
   }
   
   public static void logDefault(HttpServletRequest inRequest, jiLogger logger)
   {
      // Logs request info, parameters and headers; session and context attributes are left out.
      logSelected(inRequest, logger, true, true, true, false, false);
   }
   
   public static void logParameters(HttpServletRequest inRequest, jiLogger logger ) {
      Enumeration names = inRequest.getParameterNames();
      String parmName = null;
      StringBuffer buffer = new StringBuffer("\nParameters.\n\t");

      while (names.hasMoreElements()) {
         parmName = (String) names.nextElement();
         // getParameterValues returns every value of a repeated parameter, so ?a=1&a=2 becomes one
         // line for a, formatted by ArrayFormatter.
         buffer.append(parmName).append(": ").append(ArrayFormatter.format(inRequest.getParameterValues(parmName))).append("\n\t");
      }
      // With no logger the buffer goes to standard output instead.
      if ( logger == null )
         System.out.println( buffer );
      else
         logger.log( buffer.toString() );
   }


   public static void logHeaders(HttpServletRequest inRequest, jiLogger logger ) {
      Enumeration headerEnum = inRequest.getHeaderNames();
      String headerName = null;
      StringBuffer buffer = new StringBuffer("\nHeaders.\n\t");

      while (headerEnum.hasMoreElements()) {
         headerName = (String) headerEnum.nextElement();
         buffer.append(headerName)
               .append(": ")
               .append(inRequest.getHeader(headerName))
               .append("\n\t");
      }
      if ( logger == null )
         System.out.println( buffer );
      else
         logger.log( buffer.toString() );
   }

   public static void logRequestInfo(HttpServletRequest inRequest, jiLogger logger ) 
   {
      StringBuffer buffer = new StringBuffer();

      // getSession() with no argument creates a session when the request has none, so this dump
      // can start a new session, and the ID logged is that new one.
      buffer.append("Request analysis: ").append(inRequest.getSession().getId()).append("\n\t")
            .append("remoteAddress=").append( inRequest.getRemoteAddr()).append("\n\t")
            .append("protocol=").append( inRequest.getProtocol()).append("\n\t")
            .append("servletPath=").append(inRequest.getServletPath()).append("\n\t")
            .append("queryString=").append(inRequest.getQueryString()).append("\n\t")
            .append("pathInfo=").append(inRequest.getPathInfo()).append("\n\t")
            .append("method=").append(inRequest.getMethod()).append("\n\t")
            .append("contentLength=").append(inRequest.getContentLength()).append("\n\t")
            .append("contextPath=").append(inRequest.getContextPath()).append("\n\t")
            .append("pathTranslated=").append(inRequest.getPathTranslated()).append("\n\t");

      if ( logger == null )
         System.out.println( buffer );
      else
         logger.log( buffer.toString());
   
   }
   
   public static void logContextAttributes (HttpServletRequest request, jiLogger logger)
   {
      StringBuffer buf = new StringBuffer ("\nApplication context attributes: \n\t");
      HttpSession session = request.getSession();
      // The context is reached through the session, so this dump also creates a session if none
      // exists.
      ServletContext context = session.getServletContext();
      
      Enumeration e = context.getAttributeNames();
      String name = null;
      while (e.hasMoreElements())
      {
         name = (String) e.nextElement();
         buf.append(name).append(": ").append (context.getAttribute(name)).append("\n\t");
      }
      logger.log( buf.toString() );
   }
   
   public static void logSessionAttributes( HttpServletRequest inRequest, jiLogger logger )
   {
      HttpSession session = inRequest.getSession();
      Enumeration names = session.getAttributeNames();      
      Object name = null;
      Object value = null;
      StringBuffer buffer = new StringBuffer ("\nSession Attributes: \n\t");
      while ( names.hasMoreElements() )
      {
         name = names.nextElement();
         value = session.getAttribute ( (String) name );
         // append(Object) calls the value's toString; if that throws, the name and ": " are
         // already in the buffer and the exception message completes the line, so one bad
         // attribute does not stop the dump.
         try 
         {
            buffer.append( name ).append(": ").append( value ).append("\n\t");
         }
         catch ( Exception e )  // just in case not toString() capable
         {
            buffer.append( e.getMessage() ).append("\n\t");
         }
      }
      logger.log( buffer.toString() );
   }
   
   /**
    * forwardList must be comma-separated with commas at both ends, since each name is searched as
    * ",name,". For example ",Cookie,Accept-Language," forwards a header named Cookie but not one
    * named cookie, as indexOf is case-sensitive. "ALL" forwards every header. A null or empty list
    * forwards nothing but still logs each header seen.
    */
   public static void forwardClientHeaders(
      HttpServletRequest req,
      HttpURLConnection conn,
      String forwardList,
      jiLogger logger)
   {
      // Any exception, such as the IllegalStateException setRequestProperty throws once the
      // connection is open, ends the loop and is only logged; headers already copied stay set.
      try
      { 
         boolean useForwardList = !StringUtil.isEmptyString(forwardList);
         boolean allHeaders = "ALL".equals(forwardList);
         
         Enumeration reqHeaders = req.getHeaderNames();
         
         while (reqHeaders.hasMoreElements())
         {      
            Object tmpHeaderName = reqHeaders.nextElement();
            if (tmpHeaderName instanceof String)
            {
               String headerName = (String)tmpHeaderName;
               if (!StringUtil.isEmptyString(headerName))
               {
                  String headerValue = req.getHeader(headerName);
                  
                  // Headers whose first value is empty are skipped and never forwarded.
                  if (!StringUtil.isEmptyString(headerValue))
                  {
                     if (logger != null)
                        logger.log("Got header from client request: " + headerName + ": " + headerValue);
                     
                     if (useForwardList)
                     {
                        if (allHeaders || forwardList.indexOf(',' + headerName + ',') > -1)
                        {
                           // check it does not already exist
                           String existingHeader = conn.getRequestProperty(headerName);
                           // A header the caller already set on the connection is kept; the
                           // client's value never replaces it.
                           if (existingHeader == null)
                           {
                              conn.setRequestProperty(headerName, headerValue);
                              
                              if (logger != null)
                                 logger.log("Adding \"" + headerName + ": " + headerValue + "\" to outgoing request");
                           }
                           else
                           {
                              if (logger != null)
                                 logger.log("Header already exists on outgoing request, value: " + conn.getRequestProperty(headerName));
                           }
                        }
                        else
                        {
                           if (logger != null)
                              logger.log("Header did not match forwardClientHeaderList");
                        }
                     }
                  }
                  else
                  {
                     if (logger != null)
                        logger.log("Invalid header value");
                  }
               }
               else
               {
                  if (logger != null)
                     logger.log("Empty header name");
               }
            }
            else
            {
               if (logger != null)
                  logger.log("Invalid header name");
            }
         }
         
         if (logger != null)
         {
            // The summary covers every property on the connection, including ones set before this
            // call, not just forwarded headers.
            Map requestProperties = conn.getRequestProperties();
            if (!requestProperties.isEmpty())
            {
               logger.log("Summary of headers set on outgoing request:");
               Iterator it = requestProperties.keySet().iterator();
               while (it.hasNext())
               {
                  Object key = it.next();
                  Object val = requestProperties.get(key);
                  // Each value is the list of strings stored for that key, logged through its
                  // toString.
                  logger.log(key + ": " + val);
               }
            }
            else
               logger.log("No request headers set on outgoing request");
         }
      }
      catch (Exception e)
      {
         if (logger != null)
            logger.log("Failure processing client HTTP headers: " + e.getMessage());
      }
   }
}
