package jibs;

import java.awt.Color;

/**
 * This class contains utility methods useful for String handling 
 */
public abstract class StringUtil {
  private static String[] cachedNames = null;
  private static Color[] cachedColors = null;
  /**
   * Used as a replacement for tests of s.length() == 0.
   * 
   * @param s A string
   * @return true if the string is null or empty, false otherwise.
   * @see #isEnabled
   */
  public final static boolean isEmpty(String s) {
    return (s == null || s.length() == 0);
  }


  /**
   * @return always false. Maintained for code compatibility.
   */
  public final static boolean isEnabled() {
    return false;
  }

  
  /**
   * Lowercase a string, converting only the ASCII letters A-Z.
   * 
   * @param s The string to lowercase
   * @return The lowercased string, or an empty string for null
   */
  public final static String toLowerCase(String s) {
    if (s != null) {
      int len = s.length();
      char[] chars = new char[len];

      // Only A-Z change, so the result does not depend on the default locale. "ABC-1" becomes
      // "abc-1", and all other characters pass through unchanged.
      for (int i = 0; i < len; ++i) {
	char c = s.charAt(i);
        /* is_upper_case */
        if (c > 'A' - 1 && c < 'Z' + 1) {
          /* Convert to lower case */
          c += ('a' - 'A');
        }
        chars[i] = c;
      }
      return new String(chars);
    }
    return "";
  }
  
  
  /**
   * Join two strings by a dot
   * @param first
   * @param second
   * @return
   */
  public final static String joinWithDot(String first, String second) {
    // A null first makes the StringBuffer constructor throw NullPointerException. A null second is
    // appended as "null".
    StringBuffer sb = new StringBuffer(first);
    sb.append(".");
    sb.append(second);
    return sb.toString();
  }
}
