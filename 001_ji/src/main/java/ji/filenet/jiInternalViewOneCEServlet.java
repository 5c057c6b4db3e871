/*
 * Servlet that plugs the FileNet-backed control into the viewer control framework and supplies
 * FileNet-specific defaults. init keeps the ServletConfig only until createFunctions hands it to
 * WorkplaceViewOneControl, then drops it. Missing document ids fall back to a fixed value, and
 * requests without redaction are either switched to save-to-file or rejected. setDefaultProperties
 * adds sign-in, document id and upload defaults. When server functions are configured and no
 * schedule.root.dir is given, it also derives one from the file system.
 */
package ji.filenet;

import java.io.File;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import ji.conversation.Conversation;
import ji.filenet.workplace.WorkplaceViewOneControl;
import ji.net.RequestException;
import ji.server.control.ControlRedactionRequest;
import ji.server.control.ViewOneControlBase;
import ji.server.control.ViewOneControlServlet;
import ji.server.util.InitException;
import ji.server.util.ServerProperties;
import ji.streamer.client.RequestContext;
import view.util.BurnParameters;
import view.util.NameValuePair;

public class jiInternalViewOneCEServlet extends ViewOneControlServlet {
    private static final long serialVersionUID = -296368600896050289L;

    /**
     * Document parameters applied to requests that ask for no redaction, so the result is saved as
     * a file.
     */
    private static final NameValuePair[] defaultParams = { new NameValuePair("saveType", "file") };

    /**
     * Holds the config only between init and the first createFunctions call.
     */
    private ServletConfig servletConfig;

    @Override
    public void init(ServletConfig config) throws ServletException {
        // Saved before delegating to super.init so that createFunctions can pass it to the
        // control.
        this.servletConfig = config;
        super.init(config);
    }

    @Override
    public ViewOneControlBase createFunctions(String fnetContainer, BurnParameters burnParameters) throws InitException {
        try {
            return new WorkplaceViewOneControl(servletConfig, fnetContainer, burnParameters, this);
        } finally {
            // The finally block clears the reference even when construction throws. Any later call
            // would therefore hand null to the control constructor.
            servletConfig = null;
        }
    }

    @Override
    public String buildDocId(HttpServletRequest request, boolean staticResource) {
        String docId = super.buildDocId(request, staticResource);
        if (docId == null) {
            // Used whenever the base class can build no id, so this method never returns null.
            docId = "XT";
        }
        return docId;
    }

    public Conversation createConversation(RequestContext requestContext) {
        return null;
    }

    @Override
    protected String getConfigDirContextKey() {
        return "iviewproConfigurationDirectory";
    }

    @Override
    protected void applyDeleteOnCompletion(ControlRedactionRequest req) throws Exception {
        // There are three cases. No redaction with redact-to-file available gets the save-to-file
        // defaults. No redaction without it sets error 1783 with detail 1665 and throws. A
        // requested redaction keeps the base behaviour.
        if (!req.isRedactionRequested() && serverFunctions.isRedactToFileAvailable()) {
            req.setDocumentParameters(defaultParams);
        } else if (!req.isRedactionRequested()) {
            req.setErrorMessage(1783, new int[] { 1665 });
            throw new RequestException("Redact to file not available");
        } else {
            super.applyDeleteOnCompletion(req);
        }
    }

    @Override
    protected void setDefaultProperties(Properties props) {
        super.setDefaultProperties(props);
        setDefaultProperty(props, "signInResource",
                "WcmSignIn.jsp,containerSecured/Return.jsp,j_security_check,ContainerLogin.jsp");
        setDefaultProperty(props, "docIdPrototype", "${objectStoreName}-${vsId}-${id}");
        setDefaultProperty(props, "modifiedDocumentCheckMethod", "uniqueid");
        log("FilenetRedaction default properties setting");

        // The repository upload defaults below apply only when a serverFunctions setting exists
        // and the inherited redactToFileOnly flag is off.
        String serverFunctionsSetting = ServerProperties.getString(props, "serverFunctions", null);
        if (serverFunctionsSetting != null && !redactToFileOnly) {
            setDefaultProperty(props, "preRedactConversation", "filenetredact");
            // Uploads are addressed back to this servlet through its own class name under the
            // daejaservlet scheme.
            setDefaultProperty(props, "uploadURL", "daejaservlet://" + jiInternalViewOneCEServlet.class.getName());
            setDefaultProperty(props, "uploadParameters", "saveType,versionIncrement,docTitle");

            // The schedule root is searched for in two ways: first by walking up from the log
            // file, then by working from the properties file's location.
            if (ServerProperties.getString(props, "schedule.root.dir", null) == null) {
                log("No schedule.root.dir parameter specified; attempting to find location");
                final String logFile = ServerProperties.getString(props, "logFile", null);
                File imageViewerProDirectory = null;
                
                if (logFile != null){
                    log("Using log file location to find imageviewerpro directory");
                    File logFileFile = new File(logFile);
                    // A log file path is replaced by its folder. A path that is not an existing
                    // file is walked starting from itself.
                    if (logFileFile.isFile()){
                        logFileFile = logFileFile.getParentFile();
                    }
                    // Example: /opt/ImageViewerPro/logs/viewer.log becomes
                    // /opt/ImageViewerPro/logs, then /opt/ImageViewerPro, which matches
                    // case-insensitively. With no matching ancestor, the loop ends with null at
                    // the root.
                    while (logFileFile != null){
                        if (logFileFile.getName().toLowerCase(Locale.ENGLISH).equals("imageviewerpro")){
                            log("imageviewerpro found at " + logFileFile.getAbsolutePath());
                            imageViewerProDirectory = logFileFile;
                            break;
                        }
                        logFileFile = logFileFile.getParentFile();
                    }
                }
                
                if (imageViewerProDirectory == null){
                    String propsFile = props.getProperty("__propsfile__");
                    if (propsFile != null) {
                        log("Attempting to find imageviwerpro based on Filenet configuration settings. ");
                        File propFile = new File(propsFile);
                        // The chosen directory depends on how far these checks get: the properties
                        // folder, then its parent, then an ImageViewerPro sibling of that parent.
                        // Example: /app/WcmApi/config/p.properties gives /app/ImageViewerPro.
                        File propFileFolder = propFile.getParentFile();
                        imageViewerProDirectory = propFileFolder;
                        if (propFileFolder != null && propFileFolder.isDirectory()) {
                            File wcmApiServlet = propFileFolder.getParentFile();
                            imageViewerProDirectory = wcmApiServlet;
                            if (wcmApiServlet.getParentFile() != null && wcmApiServlet.getParentFile().isDirectory()) {
                                imageViewerProDirectory = new File(wcmApiServlet.getParentFile(), "ImageViewerPro");
                                log("imageviewerpro set for " + imageViewerProDirectory.getAbsolutePath());
                            }
                        }
                    }
                }

                if (imageViewerProDirectory != null) {
                    // The schedule root is a redactionControl subfolder of whichever directory was
                    // found, created when it does not yet exist.
                    File redactionControlDirectory = new File(imageViewerProDirectory, "redactionControl");
                    if (!redactionControlDirectory.exists()) {
                        if (redactionControlDirectory.mkdirs()) {
                            log("Created schedule.root.dir at " + redactionControlDirectory.getAbsolutePath());
                            props.setProperty("schedule.root.dir", redactionControlDirectory.getAbsolutePath());
                        } else {
                            log("Failed to create schedule.root.dir at " + redactionControlDirectory.getAbsolutePath());
                        }
                    }
                    log("schedule.root.dir found at " + redactionControlDirectory.getAbsolutePath());
                    // This runs on every path through the block, including after a failed mkdirs.
                    props.setProperty("schedule.root.dir", redactionControlDirectory.getAbsolutePath());
               }

            }

        }
    }
}
