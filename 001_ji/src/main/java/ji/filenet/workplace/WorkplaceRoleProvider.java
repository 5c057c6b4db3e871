/*
 * Collects the Workplace access role names for the current request. The request's data store
 * supplies an AccessRoles instance, and its role list is copied name by name into a new list. A
 * missing data store is logged. Like a missing role set or role list, it yields an empty list
 * rather than null.
 */
package ji.filenet.workplace;

import com.filenet.wcm.apps.server.util.AccessRoles;
import com.filenet.wcm.toolkit.server.util.WcmDataStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import ji.ce.CeUserContext;
import ji.repository.RoleProvider;

import startji.logging.jiLogManager;

public class WorkplaceRoleProvider implements RoleProvider {
    private CeUserContext user;
    private String logSource;
    
    @Override
    @SuppressWarnings(value = "unchecked")
    public List getRoleNames(HttpServletRequest request) {
        ArrayList<String> names = new ArrayList<String>();
        
        WcmDataStore dataStore = WcmDataStore.get(request);
        AccessRoles roleset = null;
        
        if (dataStore == null) {
            // The user field is not assigned in this class; it appears only in this log text.
            jiLogManager.logText(logSource, 
                "No WcmDataStore available for user:  " + user);
        } else {
            roleset = AccessRoles.getInstance(dataStore);
            if (roleset != null && roleset.getRoleList() != null) {
                roleset.getRoleMap();
                // The library list is raw, so each entry is cast to AccessRoles.Role before its
                // name is taken.
                for (Iterator itr = roleset.getRoleList().iterator(); itr.hasNext();) {
                    AccessRoles.Role role = (AccessRoles.Role) itr.next();
                    names.add(role.getName());
                }
            }
            
        }
        return names;
    }
}
