/*
 * Looks in a directory for a fixed list of jar file names and fails startup when a resource is
 * available and any listed jar is present. The result of ResourceBootstrap.isResourceAvailable
 * decides both whether to throw and what is returned.
 */
package ji.server.util;

import java.io.File;

import ji.server.ServerControl;
import startji.util.StringUtils;

public class JarConflictChecker {

  public static final String[] jarNames = new String[]{"ji.jar", "mimetra.jar", "garrarel.jar", "drasarel.jar"};

  public static boolean checkIncompatibleJars(final ServerControl serverControl, final File dir) throws InitException {
    boolean isResourceAvailable = ResourceBootstrap.isResourceAvailable(serverControl);

    // check whether any of the conflicting jars are present
    String existingJarNames = findExistingJars(dir);

    // Throws only when both conditions hold; when no resource is available the jars are tolerated
    // and false is returned.
    if (isResourceAvailable && !StringUtils.isEmpty(existingJarNames)) {
      String message = "Jars for an incompatible versions exist in the WEB-INF/lib directory. Please remove the following jar files: "
          + existingJarNames;
      throw new InitException(1354, message);
    }
    return isResourceAvailable;
  }


  /**
   * Returns null, not an empty string, when dir is null or no listed jar exists; otherwise returns
   * names in jarNames order, e.g. "ji.jar, drasarel.jar" when only the first and last exist.
   */
  private static String findExistingJars(final File dir) {
    if (dir == null) {
      return null;
    }
    StringBuffer existingJarNames = new StringBuffer();
    String comma = null;
    for (int i = 0; i < jarNames.length; i++) {
      File jarFile = new File(dir, jarNames[i]);
      if (jarFile.exists()) {
        // The separator goes only before the second and later names found.
        if (existingJarNames.length() > 0) {
          comma = ", ";
          existingJarNames.append(comma);
        }
        existingJarNames.append(jarNames[i]);
      }
    }
    String ret = null;
    if (existingJarNames.length() > 0) {
      ret = existingJarNames.toString();
    }
    return ret;
  }
}
