package ji.server.util;

import view.util.StringUtil;

/**
*  Utility class for managing path construction.
*/
public class jiPathUtil 
{
   private final static String defaultPath = "iviewpro";
   /**
    * Assigned once from defaultPath in the static block below.
    */
   public final static String productPath; // this is the static path that defines the top level URL, ie. http:<server>:<port>/iviewpro

   // Main static code block:
   static
   {
      // Product path is the default path
      productPath = defaultPath;
   }

   /**
   * Indicates if the specified string is empty.
   * @param str String to check.
   * @return True if string is empty, false otherwise.
   */
   public static final boolean isEmpty(String str) { return StringUtil.isEmptyString(str);   }

   /**
   * Utility method for constructing a path with the product path appended.
   * @param rootPath Path preceding the product path.
   * @param resourcePath Resource following the product path.
   * @return Full path for requested resource.
   */
   public final static String buildProductPath(String rootPath, String resourcePath)
   {
      // Neither path may be null. A slash is added only where missing: ("root", "a.jsp") gives
      // "root/iviewpro/a.jsp" and ("root/", "/a.jsp") gives the same. A duplicate slash already
      // present is not removed.
      StringBuffer buffer = new StringBuffer(rootPath);

      // Append slash on rootPath where required:
      if (!rootPath.endsWith("/"))
         buffer.append("/");

      // add product specific path
      buffer.append(productPath);

      // Append slash on productPath where required
      if (!resourcePath.startsWith("/"))
         buffer.append("/");

      buffer.append(resourcePath);

      return buffer.toString();
   }
}
