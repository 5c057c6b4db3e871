package ji.server.role;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class RoleRegistry {

  private HashMap roles = new HashMap();
  private ArrayList defaultRoles;
  
  public RoleRegistry() {
  }
  
  public void addRole(String roleName, String permissions) {
    if ("defaultPermissions".equals(roleName)) {
      defaultRoles = new ArrayList();
      defaultRoles.add(roleName);
    }
    roles.put(roleName, new PermissionSet(permissions));
  }

  /**
   * Collects the permissions of all the given roles.
   * @param roleParams A List of Strings which are aliases of roles and which
   * have been mapped to the roles using addRole() 
   */
  public Set resolvePermissions(List roleParams) {
    HashSet out = new HashSet();
    PermissionSet ps;
    // for each role param
    for (Iterator i=roleParams.iterator();i.hasNext();) {
      Object s = i.next();
      if (roles.containsKey(s)) {
        ps = (PermissionSet)roles.get(s);
        ps.addTo(out);
      }
    }
    return out;
  }
  
  public List getDefaultRoles() {
    return defaultRoles;
  }
  
}
