/*
 * Reads system properties for platform checks, swallowing any exception, such as a
 * SecurityException, and then reporting null or false. The operating system name is read once and
 * cached after a non-null result, and the Lotus Notes check is also computed only once.
 */
package jibs;

import java.util.Locale;

public class SystemInfo {
  final public static String getProperty(String key) {
    try {
      return System.getProperty(key);
    } catch (Exception eee) {}
    return null;
  }

  private static String osName=null;

  final public static String getOsName() {
    if (osName==null) {
      osName = getProperty("os.name");
    }
    return osName;
  }

  /**
   * The name is lowercased with the English locale, so the match does not depend on the default
   * locale, and s must already be lower case. For example, Windows 10 becomes windows 10, which
   * contains "windows ".
   */
  final protected static boolean osNameContains(String s) {
    boolean isc = false;
    try {
     String osn = getOsName();
     isc = osn!=null&&osn.toLowerCase(Locale.ENGLISH).indexOf(s)>=0;
    } catch (Exception eee) {}

    return isc;
  }

  private static String browserName = null;
  private static boolean windowsFlag = false;
  public final static boolean isWindows() {
    return osNameContains("windows ");
  }

  private static boolean debugFlag = false;
  private static boolean browserChecked = false;
  private static boolean lotusNotes = false;

  final public static String getBrowser() {
    String mbrow = null;
    try {
      mbrow = getProperty("browser");
    } catch (Exception ex) {
      mbrow = "";
    }
  	return mbrow;
  }

  public final static boolean isLotusNotes() {
    if (!browserChecked) {
      try {
        String mbrow = getBrowser();
        if (mbrow != null && mbrow.toLowerCase(Locale.ENGLISH).indexOf("lotus notes") >= 0) {
          lotusNotes = true;
        }
        browserChecked = true;
      } catch (Exception ex) {
      }
    }
    return lotusNotes;
  }
}
