/*
 * Chooses where each uploaded multipart part is written. A part named localupload is routed to the
 * SessionDocument stored under attributePrefix plus the id from its sibling docId part, looked up
 * in the session or else the servlet context. Every other part goes to a new FilePartReceiver
 * writing into uploadDir.
 */
package ji.server.control;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.servlet.http.HttpSession;

import ji.net.multipart.FilePartReceiver;
import ji.net.multipart.MultipartBoundaryHandler;
import ji.net.multipart.PartHeader;
import ji.net.multipart.PartReceiver;
import ji.server.repository.SessionDocument;
import startji.util.TextUtil;

public class LocalUploadHandler extends MultipartBoundaryHandler
{
  private File uploadDir;
  private HttpSession session;
  private String attributePrefix;
  
  public LocalUploadHandler
  (
    File uploadDir, 
    String moduleName, 
    HttpSession session, 
    String attributePrefix
  )
  {
    super(null, moduleName);
    this.uploadDir = uploadDir;
    this.session = session;
    this.attributePrefix = attributePrefix;
  }
  
  @Override
  public PartReceiver createReceiver(PartHeader partHeader) throws IOException
  {
    PartReceiver output = null;
    if( partHeader != null)
    {
      String name = TextUtil.normalize(partHeader.getHeaderParameter("Content-Disposition", "name"));
      if( "localupload".equals(name))
      {
        // Look for the docId part
        String docId = null;
        
        // The docId is read from the parts already collected by the owning message, and the first
        // part named docId wins.
        Iterator itr = partHeader.getOwner().getParts().iterator();
        PartHeader id;
        while( itr.hasNext())
        {
          id = (PartHeader)itr.next();
          name = id.getHeaderParameter("Content-Disposition", "name");
          if( "docId".equals(name))
          {
            docId = id.getText();
            break;
          }
        }
        
        if( docId != null)
        {
          // The session is checked before the servlet context, matching where ViewOneControlBase
          // stores control documents. A document stored there is found only when attributePrefix
          // is iviewProControlDoc_.
          Object attribute = session.getAttribute(attributePrefix+docId);
          if (attribute == null){
            attribute = session.getServletContext().getAttribute(attributePrefix+docId);
          }
          if (attribute instanceof SessionDocument){
            output = (PartReceiver)attribute;
          }
        }
      }
    }
    // Reached for a null header, a different part name, no docId part, or an attribute that is
    // missing or not a SessionDocument.
    if( output == null)
    {
      output = new FilePartReceiver( false, uploadDir);
    }
    return output;
  }
}
