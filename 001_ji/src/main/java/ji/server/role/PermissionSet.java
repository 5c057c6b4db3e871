/*
 * Splits a permission string on commas, spaces and semicolons into a set once when constructed,
 * then merges that set into any set a caller passes in, where duplicates collapse.
 */
package ji.server.role;

import java.util.HashSet;
import java.util.StringTokenizer;

import view.util.StringUtil;

public class PermissionSet {
  
  private HashSet permissions = new HashSet();

  public PermissionSet(String perms) {
    if (!StringUtil.isEmptyString(perms)) {
      StringTokenizer st = new StringTokenizer(perms, ", ;");
      while (st.hasMoreTokens()) {
        permissions.add(st.nextToken());
      }
    }
  }
  
  public void addTo(HashSet target) {
    target.addAll(permissions);
  }

}
