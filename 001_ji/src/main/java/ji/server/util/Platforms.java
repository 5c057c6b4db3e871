/*
 * Holds a fixed list of platform identifier strings.
 */
package ji.server.util;

public class Platforms {
  public static final String[] platforms = new String[]{"win32", "sunos", "linux"};
}
