/*
 * Replaces every case-insensitive match of a search string with a replacement. Returns the
 * original string when nothing matches, when any argument is null or when the search is empty.
 */
package jibs;

final public class StringReplacer {
    public static String replaceIgnoreCase(String orig, String search, String replace) {
    if (search == null
            || replace == null
            || orig == null
            || search.length() == 0) {
      return orig;
    }
    StringBuffer sb = null;
    replace.toLowerCase();
    int current;
    int last = 0;
    // Scanning resumes after each match, so matches never overlap: replaceIgnoreCase("a.B.c", ".",
    // "/") gives a/B/c.
    while ((current = indexOfIgnoreCase(orig, search, last)) >= 0) {
      if (sb == null) {
        sb = new StringBuffer();
      }
      sb.append(orig.substring(last, current)).append(replace);
      last = current + search.length();
    }
    if (sb != null) {
      sb.append(orig.substring(last));
      return sb.toString();
    } else {
      return orig;
    }
    }

    private static int indexOfIgnoreCase(String str, String search, int from) {
    for (int i = from; i <= str.length() - search.length(); i++) {
      if (str.regionMatches(true, i, search, 0, search.length())) {
        return i;
      }
    }
    return -1;
    }

}
