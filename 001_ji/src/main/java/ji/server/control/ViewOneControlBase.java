/*
 * Holds the server-function set and role registry behind a control servlet, and registers request
 * handlers that report permissions and functions, reconfigure live, and run ticketed local
 * uploads. The constructor reads the serverFunctions list and, when localupload is on, the upload
 * config and document scope. loadRoles must run before permissions are requested, and
 * registerHandlers fills a caller's map keyed by operation name. The ticket, upload and fetch
 * handlers share SessionDocument control documents kept under iviewProControlDoc_ plus the
 * document id in the session and, unless session scoped, the servlet context.
 */
package ji.server.control;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.logging.jiLogger;
import ji.net.multipart.ControlMessage;
import ji.server.repository.DocumentRepository;
import ji.server.repository.SessionDocument;
import ji.server.role.RoleRegistry;
import ji.streamer.client.RequestContext;
import view.util.BoolParser;
import view.util.BurnParameters;
import view.util.ConfigStore;
import view.util.ErrorInfo;
import view.util.ServerError;
import view.util.StringUtil;
import startji.logging.jiLogManager;

public abstract class ViewOneControlBase 
{
  protected BurnParameters config;
  
  /**
   * Volatile because handleLiveConfig swaps in a whole new set, so other threads see either the
   * old set or the new one. registerHandlers adds to whichever set is current when it runs.
   */
  protected volatile HashSet serverFunctions;
  
  /**
   * Null until loadRoles runs; getUserRoles and handleGetUserPermissions depend on it.
   */
  private RoleRegistry roles;
  
  protected jiLogger logger;
  
  /**
   * Servlet name for tagging log messages
   */
  protected String logSource;
  
  /**
   * Repository access
   */
  protected DocumentRepository repository;
  
  /**
   * Built only when localupload is enabled and null otherwise; it is sent as the config in upload
   * and ticket replies.
   */
  protected ConfigStore uploadStore;
  
  /**
   * True when ticketed documents are kept in the session only,
   * false when they are also registered in the servlet context.
   */
  private boolean sessionScoped;
  
  public ViewOneControlBase(String logSource, BurnParameters config,jiLogger  logger)
  {
    this.logSource = logSource;
    this.config = config;
    
    // Which server-side module functions does this server support?
    serverFunctions = new HashSet();
    // Each comma-separated entry of the serverFunctions setting is normalized before storage, so
    // every later contains check compares against the stored form.
    Iterator itr = this.config.getValueList
    (
      "serverFunctions", 
      ","
    );
    while( itr.hasNext())
    {
      serverFunctions.add(BoolParser.normalize((String)itr.next()));
    }
    
    
    uploadStore = null;
    this.logger = logger;
    
    if( isLocalUploadEnabled())
    {
      // Upload configuration sent back to the client
      uploadStore = new ConfigStore( this.config.getPrefixedValues( "opview_"));
      
      // A missing ticketedDocumentScope defaults to session, compared ignoring case. Any other
      // value also shares control documents through the servlet context. When localupload is off
      // this block is skipped and sessionScoped stays false.
      if
      ( 
        "session".equalsIgnoreCase
        (
          this.config.getValueOrDefault
          (
            "ticketedDocumentScope", 
            "session"
          )
        )
      )
      {
        sessionScoped = true;
      }
      else
      {
        sessionScoped = false;
      }
    }
  }
  
  public String getRedactionURL()
  {
    return config.getValue
    (
      "redactionURL"
    );
  }
  
  public String getUploadURL()
  {
    return config.getValue
    (
      "uploadURL"
    );
  }
  
  public void loadRoles()
  {
    // Replaces any registry from an earlier call, so roles are rebuilt from config each time.
    roles = new RoleRegistry();
    
    // Set a role if one or more defined
    String rolesDefn = config.getValue
    (
      "userRoles"
    );
    if( !StringUtil.isEmptyString(rolesDefn))
    {
      logger.log("Loading user roles:  " + rolesDefn);
      
      // Role names may be separated by commas, spaces or semicolons, and each name is itself a
      // config key holding the role definition. For example, userRoles=admin,viewer reads the keys
      // admin and viewer.
      StringTokenizer st = new StringTokenizer
      (
        rolesDefn, 
        ", ;"
      );

      String name = null;
      String defn = null;
      
      while (st.hasMoreTokens()) 
      {
        name = st.nextToken();
        defn = config.getValue(name);
        roles.addRole(name,defn);
        
        onRoleLoaded();
      }            
    }
    else
    {
      // No roles: fall back to default permissions
      logger.log("No user roles set");
      
      // Check if defaultPermissions set, otherwise build them from the redaction server functions
      String defaultPermissions = config.getValue
      (
        "defaultPermissions"
      );
      // Derived from the redaction functions only when defaultPermissions is unset. With
      // redacttofile and redacttorepository both enabled this yields
      // redacttofile,redacttorepository; with only one, just that name; with neither it stays
      // empty and no role is added.
      if( StringUtil.isEmptyString(defaultPermissions))
      {
        if( serverFunctions.contains("redacttofile"))
        {
          defaultPermissions = "redacttofile";
        }
        if( serverFunctions.contains("redacttorepository"))
        {
          if( defaultPermissions == null)
          {
            defaultPermissions = "redacttorepository";
          }
          else
          {
            defaultPermissions += ","+"redacttorepository";
          }
        }
      }
      if( !StringUtil.isEmptyString(defaultPermissions))
      {
        logger.log("Setting default permissions for:  "+defaultPermissions);
        roles.addRole("defaultPermissions", defaultPermissions);
      }
    }
  }

  protected abstract void configure(ServletContext context);
  
  private void onRoleLoaded()
  {
    // Hook called after each role is loaded; does nothing.
  }
  
  /**
   * batchredact counts as repository redaction too, so canRedact is true when any of
   * redacttorepository, batchredact or redacttofile is enabled.
   */
  public boolean canRedactToRepository() 
  {
    return serverFunctions.contains("redacttorepository")
    || serverFunctions.contains("batchredact");
  }
  
  public boolean canRedact() 
  {
    return canRedactToRepository()  
    || serverFunctions.contains("redacttofile");
  }

  public boolean isRedactToFileAvailable()
  {
    return serverFunctions.contains("redacttofile");
  }
  
  public boolean isLocalUploadEnabled()
  {
    return serverFunctions.contains("localupload");
  }
  
  /**
   * Iterates over the enabled server functions
   */
  public Iterator getServerFunctions()
  {
    return serverFunctions.iterator();
  }
  
  public boolean isLiveConfig()
  {
    return (serverFunctions.contains("liveconfig"));
  }
  
  /**
   * @return the configured default roles; the request is not used here
   */
  protected List getUserRoles(RequestContext pc)
  {
    // Fails with a NullPointerException if loadRoles has not run; handleGetUserPermissions turns
    // that into an error header.
    return roles.getDefaultRoles();
  }
 
  /**
   * Sends back the user roles and the permissions they resolve to.
   * Only the permission names are sent, not the role definitions.
   */
  protected void handleGetUserPermissions( MultipartControlRequest pc) throws IOException
  {
    ControlMessage ctlMsg = pc.getControlMessage();
    ctlMsg.begin("getuserpermissions");
    Set permissions = null;
    try
    {
      // This local list shadows the roles field; this.roles below is the registry that maps these
      // role names to permissions.
      List roles = getUserRoles((RequestContext)pc);
      Iterator itr = roles.iterator();
      String role = null;
        
      while( itr.hasNext())
      {
        role = (String)itr.next();
        ctlMsg.addParameter
        (
          "userrole", 
          role
        );
      }
      
      permissions = this.roles.resolvePermissions(roles);
      
      if( permissions != null)
      {
        itr = permissions.iterator();
        String permission = null;
        
        while( itr.hasNext())
        {
          permission = (String)itr.next();
          ctlMsg.addParameter
          (
            "userpermission", 
            permission
          );
        }
      }
    }
    catch (Exception e)
    {
      // Report the failure in a header
      ctlMsg.addHeader("X-Server-Error", e.getMessage());
      jiLogManager.handleException(logSource, e);
    }
    // Runs after both success and a caught exception, so the message is closed and the client gets
    // whatever parameters were added before a failure.
    ctlMsg.end();
  }
  
  /**
   * Register the server handlers
   * @param handlers
   */
  public void registerHandlers(HashMap handlers) 
  {
    // Send back the resolved user permissions
    this.serverFunctions.add("getuserpermissions");
    // Both built-in operations are also added to serverFunctions, so a later getserverfuncs reply
    // advertises them alongside the configured ones.
    handlers.put
    (
      "getuserpermissions",
      new RequestHandler()
      {
        public void handle(MultipartControlRequest pc) throws IOException
        {
          handleGetUserPermissions(pc);
        }
        
        public String toString()
        {
          return "getuserpermissions"+"(ViewOneControlServlet)";
        }
      }
    );
    
    // Send back a list of the server functions that the server has enabled
    this.serverFunctions.add("getserverfuncs");
    handlers.put
    (
      "getserverfuncs",
      new RequestHandler()
      {
        public void handle(MultipartControlRequest pc) throws IOException
        {
          handleGetServerFuncs(pc);
        }
        
        public String toString()
        {
          return "getserverfuncs"+"(ViewOneControlServlet)";
        }
      }
    );
    
    // The liveconfig handler is registered only when liveconfig was configured.
    if (serverFunctions.contains("liveconfig"))
    {
      // Should only use this facility if live config set up.
      handlers.put("liveconfig", new RequestHandler() 
      {
        public void handle(MultipartControlRequest pc) throws IOException
        {
          handleLiveConfig(pc);
        }
        
        public String toString()
        {
          return "live config"+" (ViewOneControlServlet)";
        }
      });
    }
    
    // These three handlers form one flow. localuploadticket issues a fresh docId and creates its
    // control document, localupload checks the data received for that id, and getdocwithticket
    // sends the stored document back.
    if
    (
      serverFunctions.contains( "localupload")
    )
    {
      // Add to the list of advertised capabilities
      this.serverFunctions.add( "localuploadticket");
      this.serverFunctions.add( "getdocwithticket");
      
      handlers.put
      (
        "localuploadticket",
        new RequestHandler()
        {
          public void handle(MultipartControlRequest pc) throws ServletException, IOException
          {
            handleUploadTicket(pc);
          }

          public String toString()
          {
            return "Get Upload Ticket"+" (ViewOneControlServlet)";
          }
        }
      );
      
      handlers.put
      (
        "localupload",
        new RequestHandler()
        {
          public void handle(MultipartControlRequest pc) throws ServletException, IOException
          {
            handleLocalUpload(pc);
          }
          
          public String toString()
          {
            return "Ticketed Upload"+" (ViewOneControlServlet)";
          }
        }
      );
      
      handlers.put
      (
        "getdocwithticket",
        new RequestHandler()
        {
          public void handle(MultipartControlRequest pc) throws IOException
          {
            handleGetDocWithTicket(pc);
          }
          
          public String toString()
          {
            return "Ticketed Document"+" (ViewOneControlServlet)";
          }
        }
      );
    }
  }
  
  /**
   * Writes no response at all unless the request's alternate module name is itself an enabled
   * function.
   */
  private void handleLiveConfig( MultipartControlRequest pc) throws IOException
  {
    // Only handle content if the module is enabled
    if (serverFunctions.contains(pc.getAlternateModuleName()))
    {
      // A non-empty newConfig field replaces the whole set with exactly the submitted names; for
      // example, liveconfig plus localupload leaves only those two. Entries added by
      // registerHandlers are dropped unless resubmitted, while handlers already put in the map
      // stay registered.
      String [] newConfig = pc.getMultipartData().getFormFields().getValues( "newConfig");
      if (newConfig != null && newConfig.length > 0)
      {
        HashSet newFunctions = new HashSet();
        
        for ( int i = 0; i < newConfig.length; i++)
        {
          newFunctions.add( newConfig[i]);
        }
        serverFunctions = newFunctions; // replace the old config
      }
      
      // Send back a config page
      try
      {
        // The page is rendered even when no newConfig was sent. A ServletException is wrapped in
        // an IOException because the handler's handle method declares only IOException.
        pc.getRequest().getRequestDispatcher( "/WEB-INF/jsp/liveconfig.jsp").forward( pc.getRequest(), pc.getResponse());
      }
      catch( ServletException e)
      {
        jiLogManager.handleException(logSource, e);
        throw new IOException(e.toString());
      }
    }
  }
  
  /**
   * Send back the list of enabled server functions.
   */
  protected void handleGetServerFuncs( MultipartControlRequest pc) throws IOException
  {
    ControlMessage ctlMsg = pc.getControlMessage();
    
    ctlMsg.begin("getserverfuncs");
    
    // Iterates whichever set is current, so after a live config change the reply lists the
    // replacement set.
    Iterator itr = this.serverFunctions.iterator();
    String func = null;
        
    while( itr.hasNext())
    {
      func = (String)itr.next();
      ctlMsg.addParameter
      (
        "serverfuncsavailable", 
        func
      );
    }
    ctlMsg.end();
  }
  
  public void releaseRepository()
  {
    // Does nothing when no repository was assigned.
    if( repository != null)
    {
      repository.shutdown();
    }
  }
  
  public abstract void process(RequestContext rc) throws IOException;
  
  public boolean isServerFunction( String sf)
  {
    return serverFunctions.contains( sf);
  }
  
  /**
   * Answers a local upload with the document id and the upload configuration,
   * or with an error when the document or its data is missing.
   */
  protected void handleLocalUpload
  (
    MultipartControlRequest pc
  ) 
  throws IOException, ServletException
  {
    // The id comes from the multipart form fields. getControlDocument creates and registers a
    // document if none exists, so controlDoc is null only for a missing id or a failed creation.
    String docId = pc.getMultipartData().getFormFields().getValue("docId");
    SessionDocument controlDoc = getControlDocument(docId,pc.getRequest()); 
    ErrorInfo err = null;
    if( controlDoc == null)
    {
      // No control document for this id
      err = new ServerError(1530);
    }
    
    ControlMessage ctlMsg = pc.getControlMessage();
    ctlMsg.begin
    (
      "localupload"
    );  
    ctlMsg.addParameter("docId", docId);
    ctlMsg.addValue("getdocwithticket");
    
    // The err == null test short-circuits before controlDoc is dereferenced. A zero content length
    // means the upload carried no file, which sets a 400 status and adds an error entry.
    if
    (
      (err == null)
      && (controlDoc.getDocument().getContentLength() == 0l)
    )
    {
      // Reported as a 400 Bad Request
      pc.setErrorStatus
      (
        HttpServletResponse.SC_BAD_REQUEST,
        new String[]
        {
          "No file data found."
        }
      );
      
      // Populate err
      err = new ServerError
      (
        logSource,
        1786,
        new int[]
        {
          1155,
          1785
        },
        "No data found for parameter newDocument"
      );
      
      ctlMsg.addError( err, pc.getErrorContext());
    }
    
    // Send back an error header if something was wrong
    if (err != null)
    {
      // Either error path, a missing document or empty data, adds this header. The upload config
      // and the end of the message are still sent.
      ctlMsg.addHeader("X-Server-Error", err.getLogMessage());
    }
    
    // Send back the upload config info
    ctlMsg.addConfig(this.uploadStore);

    ctlMsg.end();
  }
  
  /**
   * Finds the control document for docId or, failing that, creates one from the repository and
   * stores it under iviewProControlDoc_ plus docId in the session. When not session scoped, it is
   * stored in the servlet context too. Returns null for a null docId, and also when the repository
   * is null or creation throws, in which case the exception is logged.
   */
  public SessionDocument getControlDocument
  (
    String docId, // need explicit docId parameter, not in the request to be gotten
    HttpServletRequest sr
  )
  {
    SessionDocument controlDoc = null;
    if( docId != null) 
    {
      if (jiLogManager.isTrace( 11))
      {
        jiLogManager.logText
        (
          logSource, 
          "Seeking control doc "
          +"iviewProControlDoc"
          +"_"+docId+" in session "
          +sr.getSession().getId()
        );
      }
      // the session first, then the context
      controlDoc = findControlDocument(docId, sr);
      
      if( controlDoc == null)
      {
        try
        {
          controlDoc = new SessionDocument
          (
            docId, 
            repository.createDocument(docId),
            sessionScoped
          );
          if (jiLogManager.isTrace( 11))
          {
            jiLogManager.logText
            (
              logSource, 
              "Created control doc "
              +"iviewProControlDoc"
              +"_"+docId+" in session "
              +sr.getSession().getId()
            );
          }
          sr.getSession().setAttribute
          (
            "iviewProControlDoc"+"_"+docId, 
            controlDoc
          );
          // Context registration lets other sessions find the same document through
          // findControlDocument and LocalUploadHandler.
          if( !sessionScoped)
          {
            sr.getSession().getServletContext().setAttribute
            (
              "iviewProControlDoc"+"_"+docId, 
              controlDoc
            );
          }
        }
        catch(Exception e)
        {
          jiLogManager.handleException(logSource, e);
        }
      }
    }
    
    return controlDoc;
  }
  
  protected SessionDocument findControlDocument(String docId, HttpServletRequest sr)
  {
    if( docId == null)
    {
      return null;
    }
    // The session entry takes precedence; the context is consulted only when the session has none.
    Object doc = sr.getSession().getAttribute("iviewProControlDoc"+"_"+docId);
    if( doc == null)
    {
      doc = sr.getSession().getServletContext().getAttribute("iviewProControlDoc"+"_"+docId);
    }
    return (SessionDocument)doc;
  }
  
  protected void handleGetDocWithTicket( MultipartControlRequest pc) throws IOException
  { 
    HttpServletRequest req = pc.getRequest();
    
    // Unlike handleLocalUpload, docId is read as a request parameter, and the document is only
    // looked up, never created. An unknown or null id therefore gives the not-found error.
    String docId = pc.getParameter("docId");
    
    ControlMessage ctlMsg = pc.getControlMessage();
    SessionDocument controlDoc = null;
    
    // Getdoc is implied but redundant
    ctlMsg.begin("getdocwithticket");  
    ctlMsg.addValue("getdocwithticket");  
    
    ctlMsg.addParameter("docId", docId);
    
    controlDoc= findControlDocument(docId,req);
    
    if( controlDoc != null)
    {
      // The control document itself is passed as the content source, with its title, content type
      // and size describing the part.
      ctlMsg.addDocument
      (
        "document", 
        controlDoc.getTitle(), 
        controlDoc, 
        controlDoc.getContentType(),
        controlDoc.getSize()
      );
    }
    else
    {
      ServerError notFound = new ServerError
      (
        1401, 
        new String[]
        {
          docId
        }
      );
      ctlMsg.addHeader("X-Server-Error","Document not found");
      ctlMsg.addError( notFound, pc.getErrorContext());
    }
   
    ctlMsg.end();
  }
  
  protected void handleUploadTicket
  (
    MultipartControlRequest pc
  ) 
  throws IOException, ServletException
  {
    // With no repository the method returns without writing any reply.
    if( repository != null)
    {
      // The fresh id is registered through getControlDocument before the ticket is sent, so a
      // later localupload or getdocwithticket with this docId finds it.
      String docId = repository.newDocumentId();
      
      // Creates and registers the control document for the new id
      if
      (
        this.getControlDocument
        (
          docId,
          pc.getRequest()
        ) == null
      )
      {
        throw new ServletException("Could not create document " + docId);
      }
      
      ControlMessage ctlMsg = pc.getControlMessage();
      ctlMsg.begin( "localuploadticket");
      ctlMsg.addValue( "localupload");
      ctlMsg.addParameter("docId", docId);
      
      ctlMsg.addConfig(uploadStore);

      ctlMsg.end();
    }
  }
}
