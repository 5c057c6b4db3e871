/*
 * Builds a repository context for each request from the Workplace data store bound to that
 * request. It starts with an empty CeUserContext, copies the raw user id and password from the
 * server credentials when those credentials carry a session, and attaches the HTTP session's
 * "filenet-user-context" attribute. With no data store, the empty context comes back unchanged.
 * Any throwable gives null instead.
 */
package ji.filenet;

import com.filenet.wcm.toolkit.server.util.WcmDataStore;
import com.filenet.wcm.toolkit.server.util.WcmServerCredentials;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import ji.ce.CeUserContext;
import ji.logging.jiLogger;
import ji.repository.ContextProvider;
import ji.repository.RepositoryContext;

public class FilenetContextProvider implements ContextProvider{
    private jiLogger logger;
    private String label;
    
    public FilenetContextProvider(jiLogger logger, String label){
        this.logger = logger;
        this.label = label;     
    }
    
    @Override
    public RepositoryContext getContext(HttpServletRequest httpRequest) {
        // Starting empty means a request without a data store still gets a non-null context, just
        // without credentials.
        RepositoryContext vc = new CeUserContext(null, null);
                
        try {
            HttpSession session = httpRequest.getSession();
            Object ce = null;
            Object subject = null;
            
            String username = null;
            String password = null;
            
            
            WcmDataStore dataStore = WcmDataStore.get(httpRequest);
            WcmServerCredentials credentials = null;
            // Credentials and the user context are set only inside this branch.
            if (dataStore != null){
                credentials = dataStore.getServerCredentials();
                if (credentials != null) {
                    if (credentials.getSession() != null) {
                        username = credentials.getRawUserId();
                        password = credentials.getPassword();
                    } else {
                        logger.log("Could not retrieve user details directly within Workplace.");   
                    }
                } else {
                    logger.log("WcmServerCredentials not found");  
                }
            
                // Reached whenever a data store exists, so username and password are still null
                // here if the credentials or their session were missing.
                vc.setCredentials(username, password);
                vc.setUserContext(session.getAttribute("filenet-user-context"));
            }
            
        } catch (Throwable e) {
            logger.log("Unable to fetch user login details directly within Workplace.", e);
            // Null reports failure to the caller; WorkplaceViewOneControl.process answers a null
            // context with 401.
            vc = null;
        }
            
        return vc;
    }
}
