/*
 * Static string helpers that test for empty or newline-only text, strip trailing CR and LF
 * characters, trim, and compare strings without regard to case, spaces, tabs and line breaks.
 */
package view.util;

import startji.util.StringUtils;

public class StringUtil {

    public final static boolean isEmptyString(String source) {
        return StringUtils.isEmpty(source);
    }

    /**
     * Trailing CR and LF are removed first and then trim runs, so " a \r\n" becomes " a " and then
     * "a".
     */
    public static String trimString(String text) {
         return stripTrailingNewlines(text).trim();
    }

    /**
     * Scans back from the last character while it is CR or LF; it is true only if the scan passes
     * index 0. So null, "" and "\r\n" give true, while "a\n" stops at index 0 and gives false.
     */
    public final static boolean isBlankOrNewlines(String source) {
        final boolean nul = (null==source);
        if (!nul) {
            final int max = source.length()-1;
            int index = max;

            while (index!=-1 && (( ('\n' == source.charAt(index)) || ('\r' == source.charAt(index)))   ) ) {
                index--;
            }
            return (index==-1);
        } else {
            return nul;
        }
    }

    /**
     * Removes one trailing CR or LF per pass until neither is left, so "ab\r\n\n" becomes "ab";
     * null is returned unchanged.
     */
    public final static String stripTrailingNewlines(String source) {
        String result = source;
        if (null!=result) {
            while (result.endsWith("\r") || result.endsWith("\n")) {
                result = result.substring(0, result.length() - 1);
            }
            return result;
        }
        return result;
    }

    // case-insensitive comparison that ignores tabs, line breaks and spaces
    public static boolean equalsIgnoringWhitespace(String source, String comparison) {

         // Both strings are lower-cased before the whitespace is stripped. matched counts the
         // common prefix, and only when the stripped lengths are equal. So "A b" and "ab" both
         // become "ab" and compare equal.
         char[] sourceChars = stripWhitespace(source.toLowerCase().toCharArray());
         char[] cmpStrChars = stripWhitespace(comparison.toLowerCase().toCharArray());

         int matched = 0;
         if (sourceChars.length == cmpStrChars.length) {
             for (int i = 0; i < sourceChars.length && sourceChars[i] == cmpStrChars[i]; i++) {
                 matched++;
             }
         }
         return sourceChars.length == cmpStrChars.length && matched == sourceChars.length;
    }

    /**
     * Copies each character that is not a tab, CR, LF or space, then shrinks the array to the
     * count kept, so "a b\t" gives a 2-char array.
     */
    private static char[] stripWhitespace(char[] chars) {
         char[] tmp = new char[chars.length];
         int idx = 0;
         for (int i = 0; i < chars.length; i++) {
             switch(chars[i]) {
                 case '\t':
                 case '\r':
                 case '\n':
                 case ' ':continue;
                 default:tmp[idx++] = chars[i];
             }
         }
         if (idx < tmp.length) {
             char[] tmp2 = new char[idx];
             System.arraycopy(tmp, 0, tmp2, 0, idx);
             tmp = tmp2;
         }
         return tmp;
    }
}
