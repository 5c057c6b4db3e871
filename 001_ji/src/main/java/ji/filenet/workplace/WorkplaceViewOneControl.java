/*
 * Server-side control that connects viewer requests to a FileNet Content Engine. The constructor
 * resolves stanza, uri and the JAAS flag from servlet init parameters, then the viewer
 * configuration, then WcmApiConfig.properties. Initialization fails if stanza or uri is still
 * missing. process stores a per-request repository context in ServerContextHolder. The upload,
 * getdocprops and getconversationdata handlers read that context back to open a CeSession, and
 * each handler that opens one logs it out in a finally block through closeSession. getUserRoles
 * falls back to Workplace roles when the base class finds none.
 */
package ji.filenet.workplace;

import com.filenet.api.constants.CheckinType;
import com.filenet.api.core.Document;
import com.filenet.api.core.Folder;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.meta.ClassDescription;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.security.auth.login.LoginException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import ji.ce.CeConfig;
import ji.ce.CeSession;
import ji.ce.CeUserContext;
import ji.ce.DocumentId;
import ji.ce.DocumentPermissions;
import ji.ce.ServerVersionChecker;
import ji.filenet.FilenetContextProvider;
import ji.filenet.RepositoryFactory;
import ji.logging.jiLogger;
import ji.net.RequestException;
import ji.net.multipart.BodyPart;
import ji.net.multipart.MimeTypes;
import ji.net.multipart.MultipartData;
import ji.net.multipart.MultipartParameters;
import ji.net.multipart.PartData;
import ji.net.multipart.ResponseWriter;
import ji.repository.ContextProvider;
import ji.repository.RepositoryContext;
import ji.repository.RoleProvider;
import ji.server.control.MultipartControlRequest;
import ji.server.control.RequestHandler;
import ji.server.control.ViewOneControlBase;
import ji.server.util.InitException;
import ji.server.util.ServerContextHolder;
import ji.streamer.client.RequestContext;
import app.streamer.servlet.AbstractStreamerServlet;
import view.util.BoolParser;
import view.util.BurnParameters;
import view.util.Environment;
import view.util.ResourceUserMessage;
import view.util.StringUtil;
import view.util.UserMessage;
import view.util.ZoomLevels;

import startji.logging.jiLogManager;

public class WorkplaceViewOneControl extends ViewOneControlBase {
    /**
     * stanza is the JAAS configuration name and uri the remote server URL; both are required after
     * construction.
     */
    private String stanza, uri;
    /**
     * JAAS is used for a session only when this flag and the user context's jaasAvailable are both
     * true.
     */
    boolean useJaas;
    /**
     * Set only when WcmApiConfig.properties was read successfully.
     */
    private CeConfig ceConfiguration;
    private ContextProvider repositoryProvider;
    
    public WorkplaceViewOneControl(ServletConfig servletConfig, String control, BurnParameters burnParameters, jiLogger lgr) throws InitException {
        super(control, burnParameters, lgr);
        
        repositoryProvider = new FilenetContextProvider(lgr,this.logSource);

        stanza = servletConfig.getInitParameter("stanza");
        if (stanza == null) {
            stanza = config.getProperty("stanza");
        }

        uri = servletConfig.getInitParameter("uri");
        if (uri == null) {
            uri = config.getProperty("uri");
        }
        
        String ujaas = servletConfig.getInitParameter("useJAAS");
        if (ujaas == null) {
            ujaas = config.getProperty("useJAAS");
        }        
        // Any value other than the exact string "false", including null or "FALSE", leaves JAAS
        // on.
        useJaas = true;
        
        if ("false".equals(ujaas)) {
            useJaas = false;
        }
        
        String wcmFile = null;
        // The properties file is read only when a value is still missing, and it fills only the
        // missing ones. A read failure is logged and falls through to the check below.
        if (stanza == null || uri == null) {
            // no stanza or uri configured, look in WcmApiConfig.properties
            ServletContext context = servletConfig.getServletContext();
            logger.log(" looking for filenet configuration (WcmApiConfig.properties).");
            wcmFile = AbstractStreamerServlet.resolveContextPath(servletConfig.getServletContext(), "/WEB-INF/WcmApiConfig.properties");
            
            try {
                logger.log(logSource + " reading filenet configuration from " + wcmFile);
                ceConfiguration = CeConfig.load(wcmFile, context.getInitParameter(("configurationDirectory")));
                if (stanza == null) {stanza = ceConfiguration.getStanza();}
                if (uri == null) {uri = ceConfiguration.getUri();}
            } catch(IOException ex) {
                logger.log("No CE configuration found." );
            }
        }
       
        // The message names each missing value and the places searched. Example with only uri
        // missing: "ERROR: missing CE configuration; uri (RemoteServerUrl) not found in any of the
        // following." followed by one tab-indented source per line.
        if (stanza == null || uri == null) {
            StringBuffer msg = new StringBuffer("ERROR:  missing CE configuration;  ");
            boolean andNeeded = false;
            
            if (stanza == null) {
                msg.append("stanza (jaasConfigurationName)");
                andNeeded = true;
            }
            
            if (uri == null) {
                if (andNeeded) {
                    msg.append(" and ");
                }
                msg.append("uri (RemoteServerUrl)");
            }
            msg.append(" not found in any of the following.  ");

            msg.append("\n\t").append(logSource).append(" initialization parameters");
            String propsfile = config.getProperty("__propsFile__");
            if (propsfile != null) {
                msg.append("\n\tImageViewerPro configuration:  ");
                msg.append(propsfile);
            }
            msg.append("\n\t").append(wcmFile);

            throw new InitException(msg.toString());
        }
    }
    
    private void handleUpload(MultipartControlRequest request) throws IOException, RequestException {
        // The context is placed by process for this request. uploadDocument turns a null context
        // into an IOException, which the generic catch reports as 500.
        CeUserContext vc = (CeUserContext) ServerContextHolder.getContextValue();
        ResponseWriter out = request.getResponseWriter();
        UserMessage umsg = null;
        InputStream uploadInput = null;
        
        MultipartData multipart = request.getMultipartData();
        MultipartParameters parameters = multipart.getParameters();

        // Read before the try so the engine-error handler can log it.
        String oid = parameters.getParameter("originalDocURL");
        
        try {
            String saveType = parameters.getParameter("saveType");
            BodyPart bodyPart = parameters.getPart("newDocument");
            PartData dmp = null;
            if (bodyPart != null) {
                dmp = bodyPart.getData();                
            }
            
            // A missing part or missing data ends the request with 400 before any other
            // validation.
            if (bodyPart == null || dmp == null) {
                request.sendErrorResponse(400, new String[] {"No file data found."});
                return;
            }
            
            // if mime type is blank, try to discover via extension
            String mimeType = bodyPart.getHeader("Content-Type");
            if (MimeTypes.isBlank(mimeType)) {
               String uploadFileName = bodyPart.getHeaderParameter("Content-Disposition", "filename");
               if (!StringUtil.isEmptyString(uploadFileName)) {
                  String fextMimeType = MimeTypes.fromFileName(uploadFileName);
                  if (!MimeTypes.isBlank(fextMimeType)) {
                      mimeType = fextMimeType;
                  }
               }
            }
            
            String versionIncrement = parameters.getParameter("versionIncrement");
            // saveType matching ignores case. Any other value leaves both flags false, and they
            // are passed to storeDocument as they are.
            boolean replaceDoc = ("replaceDoc".equalsIgnoreCase(saveType));
            boolean newDoc = ("newDoc".equalsIgnoreCase(saveType));

            // A missing id and an empty file only record messages. A non-null umsg then skips the
            // upload and writes those messages instead.
            if (oid == null) {
                umsg = new ResourceUserMessage(logSource, 1397, new String[] {}, "Missing document id.");
                out.addValue("errorMessage", umsg.getMessageWithLanguage(request.getLanguage()));
            }

            CheckinType ctype;

            // Only "major", in any case, gives a major version. Anything else, including null,
            // checks in a minor version.
            if ("major".equalsIgnoreCase(versionIncrement)) {
                ctype = CheckinType.MAJOR_VERSION;
            } else {
                ctype = CheckinType.MINOR_VERSION;
            }
            long length = dmp.getLength();
            if (length == 0) {
                umsg = new ResourceUserMessage(logSource, 1753, new int[] {1107},
                        "Uploaded file is missing or empty");
                out.addValue("errorMessage", umsg.getMessageWithLanguage(request.getLanguage()));                
            }
            
            if (umsg == null) {
                uploadInput = bodyPart.getInputStream();
                // On success, nothing is written to out in this method.
                uploadDocument(vc, parameters.getBurnParameters(), ctype, newDoc, replaceDoc, uploadInput,
                    length, mimeType);
            } else {
                out.write();
            }
            
        } catch (EngineRuntimeException e) {            
            ExceptionCode code = e.getExceptionCode();
            // E_NOT_SUPPORTED whose message mentions both "current" and "version" is reported as a
            // non-current document. Other E_NOT_SUPPORTED messages add no text, but the response
            // is still written.
            if (code != null && "E_NOT_SUPPORTED".equals(code.getKey())) {
                String msgtxt = e.getMessage().toLowerCase(Locale.ENGLISH);
                if (msgtxt.indexOf("current") != -1 && msgtxt.indexOf("version") != -1) {
                    umsg = new ResourceUserMessage(logSource, 1753,
                        new int[] {1754});
                    logger.log("Document is not the latest version and cannot be updated:  "
                        + oid);
                    out.addValue("errorMessage", umsg.getMessageWithLanguage(request.getLanguage()));
                }
            } else {
                // For other engine errors, the code key plus the message form both the error text
                // and the X-Server-Error-Code header.
                StringBuffer xstat = new StringBuffer();
                xstat.append(code.getKey()).append(" ");
                xstat.append(e.getMessage());
                out.addValue("errorMessage",
                    new ResourceUserMessage(logSource, 1753, new String[] {xstat.toString()}).getMessageWithLanguage(request.getLanguage()));
                out.addHeader("X-Server-Error-Code", xstat.toString());
            }
            out.write();
        } catch (Exception e) {
            // Any other exception becomes a 500 with its message in the X-Server-Error header.
            e.printStackTrace();
            request.getResponse().addHeader("X-Server-Error", e.getMessage());
            request.getResponse().sendError(500);
        } finally {
            // The stream is closed on every path. A failed close is logged because an open stream
            // can keep a temporary file from being deleted.
            try {
               if (uploadInput != null) {
                  uploadInput.close();
                  uploadInput = null;
               }
            } catch (Exception e) {
                e.printStackTrace();
                if (uploadInput != null) {
                  logger.log("Stream for upload input not cleared: may prevent temp file deletion");
                }
            }
        }
        
    }
    
    @Override
    public void registerHandlers(HashMap handlers) {
        super.registerHandlers(handlers);
        
        handlers.put("upload", new RequestHandler() {
            @Override
            public void handle(MultipartControlRequest request) throws IOException, RequestException {
                handleUpload(request);
            }
            
            @Override
            public String toString(){
                return "upload(jiViewOneCEServlet)";
            }
        });
        
        // When redacttorepository is enabled, getdocprops is advertised as well. The handler
        // itself is registered either way.
        if (serverFunctions.contains("redacttorepository")) {
            serverFunctions.add("getdocprops");
        }
        
        handlers.put("getdocprops", new RequestHandler() {
            @Override
            public void handle(MultipartControlRequest request) throws IOException {
            
                handleLiveConfig(request);            
            }
            
            @Override
            public String toString(){
                return "getdocprops(jiViewOneCEServlet)";
            }
        });

        handlers.put("getconversationdata", new RequestHandler() {
           @Override
           public void handle(MultipartControlRequest request) throws IOException {
             handleGetConversationData(request);
           }
           
           @Override
           public String toString(){
               return "getconversationdata(jiViewOneCEServlet)";
           }
        });

    }
    
    private void handleGetConversationData(MultipartControlRequest request) throws IOException
    {
       MultipartData multipart = request.getMultipartData();
       ResponseWriter out = request.getResponseWriter();
       out.begin("getconversationdata");
       MultipartParameters parameters = multipart.getParameters();
       Environment requestParameters = parameters.getEnvironment();
       List objects = null;

       // Every request parameter name is handled, and only "folders" is supported. Any other name
       // adds an error header and message, then processing continues with the next name.
       for (Iterator iter = requestParameters.keySet().iterator(); iter.hasNext();)
       {
          List folderLevels = null;
          String name = (String)iter.next();
          if ("folders".equals(name))
          {
             folderLevels = listFolders(parameters.getParameter(name));
             if (folderLevels == null)
             {
                // A null result from listFolders means no session could be created.
                out.addHeader("X-Server-Error", "Unable to create session");
             }
          }
          else
          {
             out.addHeader("X-Server-Error", "Invalid data request: " + name);
             out.addValue("errormessage", request.getMessage(1703, null) + ":  " + name);
          }

          if (folderLevels != null)
          {
             for (Iterator folderItr = folderLevels.iterator(); folderItr.hasNext();)
             {
                ZoomLevels folderEntry = (ZoomLevels)folderItr.next();
                // Only valid folder entries are written.
                if (folderEntry.isValid())
                {
                   out.addEnvironment(folderEntry);
                }
             }
          }
       }
       
       // One write covers the results for all parameter names.
       out.write();
    }
    
    /**
     * Returns id and name entries for the folders along a path. An empty path gives an empty list;
     * null when no session could be created; any other error is logged and the entries built so
     * far are returned.
     */
    private List listFolders(String folderPath)
    {
       List folderEnvs = new ArrayList();
       CeSession ceSession = null;

       // The path is split on '/', and empty segments are dropped. Example: "/root/a/b" gives the
       // tokens root, a and b.
       StringTokenizer st = new StringTokenizer(folderPath, "/");

       if (st.countTokens() == 0)
       {
          return folderEnvs;
       }

       try
       {
          CeUserContext vc = (CeUserContext) ServerContextHolder.getContextValue();
          // A null context throws here and is caught below, giving an empty list rather than null.
          ceSession = createSession(vc, vc.jaasAvailable && useJaas);
          if (ceSession == null)
          {
             return null;
          }

          // The first segment is dropped, so "/root/a/b" passes ["a", "b"] to findFolders. A
          // one-segment path passes an empty array.
          st.nextToken(); // skip

          String[] pathToFolder = new String[st.countTokens()];

          int i = 0;
          while (st.hasMoreTokens())
          {
             pathToFolder[i++] = st.nextToken();
          }

          List folders = new ArrayList();
          ceSession.findFolders(pathToFolder, folders);

          Folder folder = null;
          ZoomLevels zoomLevels = null;

          for (Iterator itr = folders.iterator(); itr.hasNext();)
          {
             folder = (Folder)itr.next();
             // Each folder becomes an entry keyed folderId that carries its id and display name.
             zoomLevels = ZoomLevels.create("folderId", folder.get_Id().toString(), folder.get_FolderName());
             folderEnvs.add(zoomLevels);
          }

       }
       catch (Throwable ex)
       {
          jiLogManager.handleException(this.logSource, ex);
       }
       finally
       {
          closeSession(ceSession);
       }

       return folderEnvs;
    }

    
    protected void handleLiveConfig(MultipartControlRequest request) throws IOException {
        boolean incClass = false;
        boolean incLocked = false;
        CeUserContext vc = (CeUserContext) ServerContextHolder.getContextValue();
        CeSession ceSession = null;
        ResponseWriter out = request.getResponseWriter();
        out.begin("getdocprops");
        
        try {
            // A parse failure lands in the outer catch, and the response is still written at the
            // end.
            DocumentId docId = DocumentId.parse(request.getParameters(), super.logger);
            // createSession also requires vc.jaasAvailable before JAAS is used.
            ceSession = createSession(vc, useJaas);
            // This early return writes and closes the response itself because the final write is
            // skipped. closeSession(null) in finally does nothing.
            if (ceSession == null) {
                out.addHeader("X-Server-Error", "Unable to create session");
                out.write();
                out.close();
                return;
            }
            ServerVersionChecker found = ceSession.fetchDocument(docId.objectStore, docId.getId());
            
            // A missing or invalid document adds no properties, but the response is still written.
            if (found != null && found.isValid()) {
                Document doc = (Document) found.getObject();
                // Version and checkin rights share one try, so a failure skips the rest of this
                // group only. Example version text: "2.1".
                try {
                    StringBuffer version = new StringBuffer();
                    version.append(doc.get_MajorVersionNumber()).append(".").append(doc.get_MinorVersionNumber());
                    out.addProperty("version", version.toString(), 1769);
                    
                    // can major/minor permissions
                    out.addProperty("canmajor", DocumentPermissions.canCheckinMajor(doc), -1, false);
                    out.addProperty("canminor", DocumentPermissions.canCheckinMinor(doc), -1, false);
                    out.addProperty("canaddtocontainer", DocumentPermissions.canAddToContainer(doc), -1, false);                    
                } catch (Throwable t) {
                    jiLogManager.handleException(this.logSource, t);
                }
                
                // writable and candeletedoc sit outside any inner try. A failure here ends the
                // property list through the outer catch.
                out.addProperty("writable", DocumentPermissions.isWritable(doc), 1776, true);
                
                out.addProperty("candeletedoc", DocumentPermissions.canDelete(doc), 1777, true);
                
                try {
                    String mimeType = doc.get_MimeType();
                    // mime-type and redactabletype are added only when the document has a
                    // non-blank MIME type.
                    if (!BoolParser.isBlank(mimeType)) {
                        out.addValue("mime-type", mimeType);
                        out.addProperty("redactabletype", MimeTypes.isRedactable(mimeType), 1778);
                    }
                } catch (Throwable t) {
                    jiLogManager.handleException(this.logSource, t);
                }                
                
                try {
                    out.addProperty("currentversion", doc.get_IsCurrentVersion().booleanValue(), 1770, true);
                } catch (Throwable t) {
                    jiLogManager.handleException(this.logSource, t);
                }
                
                if (incLocked) {
                    boolean locked = false;
                    
                    try {
                        locked = doc.isLocked();
                        if (locked) {
                            out.addProperty("locked", "true", 1772);
                        }
                    } catch (Throwable t) {
                        jiLogManager.handleException(this.logSource, t);
                    }                    
                    
                    if (locked) {
                        try {
                            out.addProperty("locked by", doc.get_LockOwner(), 1773);
                        } catch (Throwable t) {
                            jiLogManager.handleException(this.logSource, t);
                        }       
                    }
                }
                
                if (incClass) {
                    try {
                        ClassDescription cls = doc.get_ClassDescription();
                        if (cls != null) {
                            out.addValue("classId", cls.get_Id().toString());
                            out.addProperty("document class", cls.get_DisplayName(), 1774);
                        }
                        
                    } catch (Throwable t) {
                        jiLogManager.handleException(this.logSource, t);
                    }
                }
                
                try {
                    // reserved is reported only when true.
                    boolean reserved = doc.get_IsReserved();
                    if (reserved) {
                        out.addProperty("reserved", reserved, 1771, true);
                    }
                } catch (Throwable t) {
                    jiLogManager.handleException(this.logSource, t);
                }                
            }
        } catch (Exception ex) {
            jiLogManager.handleException(logSource, ex);
        } finally {
            closeSession(ceSession);
        }

        // Written after the session is closed, including after errors.
        out.write();
        out.close();
    }


    @Override
    @SuppressWarnings(value="unchecked")
    protected List getUserRoles(RequestContext reqCtx) {
    
        // Base roles are used when present. Workplace roles are consulted only when the base
        // returns null or an empty list.
        List roles = super.getUserRoles(reqCtx);
        if (roles == null) {
            roles = new ArrayList();
        }
        
        if (roles.isEmpty()) {
            // check for Filenet roles
            RoleProvider filenetProvider = RepositoryFactory.findRepository(repositoryProvider.getContext(reqCtx.getRequest()));
            // With no provider, the empty list from above is returned.
            if (filenetProvider != null) {
                roles = filenetProvider.getRoleNames(reqCtx.getRequest());        
            }
        }
       
        return roles;
    }
    
    @Override
    public void process(RequestContext reqCtx) throws IOException
    {
       // A null context, meaning the provider failed, ends the request with 401. Otherwise the
       // context is stored with the client language, a dd/MM/yyyy date pattern and GMT, and the
       // handlers read it back from there.
       RepositoryContext repCtx = repositoryProvider.getContext(reqCtx.getRequest());
       if (repCtx != null)
       {
          ServerContextHolder.setContext(reqCtx.getClientLanguage(), "dd/MM/yyyy", "GMT", repCtx);
       }
       else
       {
          reqCtx.getResponse().sendError(401);
       }
    }

    //Set up a session into the FileNet CE with appropriate credentials
    private CeSession createSession(CeUserContext vc, boolean useJ) {
        CeSession session = null;
        
        try {
            session = new CeSession(super.logger, vc, stanza, uri, useJ && vc.jaasAvailable);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        return session;
    }
    
    //Upload a document into the FileNet repository
    private boolean uploadDocument(CeUserContext vc,
        BurnParameters params, CheckinType ctype, boolean newDoc, boolean replaceDoc, InputStream input,
        long size, String mimeType) throws IOException {

        boolean uploaded = false;
        CeSession ceSession = null;
        // Parsing happens before the try, so a parse failure propagates without a session being
        // opened.
        DocumentId docId = DocumentId.parse(params, super.logger);
        
        try {
            // A null user context is rejected before any session is attempted.
            if (vc == null) {
                throw new IOException("Unable to add new document, unable to determine user");
            }

            ceSession = createSession(vc, useJaas);
        
            // If no session could be created, an IOException is raised for the upload handler.
            if (ceSession == null) {
                throw new IOException("Unable to add new document, unable to create session");
            }
            // Returns the store result directly; the finally block logs the session out whether or
            // not storing succeeds.
            uploaded = ceSession.storeDocument(docId, newDoc, replaceDoc, input, size, ctype, mimeType, super.logger);

        } finally {
          closeSession(ceSession);
        }
        
        return uploaded;
    }     

    /**
     * Accepts null so that finally blocks can call it unconditionally. A logout failure is logged,
     * not rethrown.
     */
    private void closeSession(CeSession ceSession) {
        if (ceSession == null) {return;}
        
        try {
            ceSession.logout();
        } catch (LoginException e) {
            jiLogManager.handleException(logSource, e);
        }        
    }
    
    @Override
    protected void configure(ServletContext context) {
    }
}
