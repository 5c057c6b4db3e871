package ji.server.util;

import java.util.HashMap;

import startji.logging.jiLogManager;

/**
* JSP version checking code.
* Allows a strategy to ensure all JSPs in an application are consistent.
*
* Usage:
*    Add this code to each relevant JSP
*
*       <%
       try
       {
          authmanager.isAuthenticated(session, request);
          if (strict)
          {
             ji.server.util.jiJspVersionCheck jspVersionCheck = new ji.server.util.jiJspVersionCheck();
             jspVersionCheck.setVersion(<page name>, <version timestamp>);
          }
       }
       catch (Exception e)
       {
          return;
       }
       %>

     where <page name> is an entry in the versioning array and <version timestamp>
     is the java page modified date.
*
* This strategy can be used to ensure a production system has a consistent set of all
* the main user JSPs. ie. there are no out of date JSPs left on the server.
*/

public class jiJspVersionCheck
{
   private static final String id = "JSPVersionCheck";

   /**
    * Shared by all instances and built by the first constructor call; setVersion depends on it
    * being built.
    */
   private static volatile HashMap versionCheck;
   private static volatile boolean initialise = true;

   /**
    * Each row is {page name, expected version}. Versions are compared as exact strings, so the
    * text a JSP passes must match character for character, including leading zeros and whether
    * seconds appear.
    */
   private static final String versioning[][] =
   {
      // ensure any code changes to these jsp are reflected in the following list
      {"burnstatusC",                     "2 Jul 2010 16:10:50"},
      {"redactionconsoleC",               "2 Jul 2010 16:09:34"},
      {"redactionpoliciesC",              "2 Jul 2010 16:10:15"},
      {"schedredactC",                    "2 Jul 2010 16:26:26"},
      {"schedredactconfirmC",             "2 Jul 2010 16:31:45"},
      {"schedredactqueryC",               "2 Jul 2010 16:32:22"},
      {"WcmJavaViewerBurnerC",            "2 Jul 2010 16:33:18"},
      {"WcmJavaViewerBurnerFC",           "2 Jul 2010 16:33:51"},
      {"WcmJavaViewerStreamerC",          "2 Jul 2010 16:34:36"},
      {"WcmRedactionPolicyC",             "2 Jul 2010 16:35:13"},
      {"WcmRedactWithPolicyC",            "2 Jul 2010 16:35:44"},

      // don't change anything below here, as they're pseudo seperate pages
      {"redactionconsoleM",               "2 Jul 2010 16:36:30"},
      {"redactiontemplate",               "2 Jul 2010 16:37:04"},
      {"burnstatus",                      "2 Jul 2010 16:37:38"},
      {"redactionconsole",                "2 Jul 2010 16:38:05"},
      {"redactionpolicies",               "2 Jul 2010 16:40:44"},
      {"schedredact",                     "2 Jul 2010 16:41:09"},
      {"schedredactconfirm",              "2 Jul 2010 16:41:39"},
      {"schedredactquery",                "2 Jul 2010 16:42:00"},
      {"WcmJavaViewerBurner",             "2 Jul 2010 16:42:34"},
      {"WcmJavaViewerBurnerF",            "2 Jul 2010 16:43:08"},
      {"WcmJavaViewerStreamer",           "2 Jul 2010 16:43:36"},
      {"WcmRedactionPolicy",              "2 Jul 2010 16:44:17"},
      {"WcmRedactWithPolicy",             "2 Jul 2010 16:44:55"},

      // page <--> controller pairs
      {"redactionconfiguration",          "29 Jul 2010 10:24:05"},
      {"redactionconfigurationC",         "29 Jul 2010 10:24:05"},
      
      {"filelistC",                    "08 Sep 2010 15:51"},
      {"filelist",                     "08 Sep 2010 15:51"}
   };

   public jiJspVersionCheck() throws Exception
   {
      // The flag is cleared only after the whole table is built, so a duplicate name leaves it set
      // and every later construction rebuilds and throws again.
      if (initialise)
      {
         synchronized(jiJspVersionCheck.class)
         {
            if (initialise)
            {
               HashMap table = new HashMap();
               for (int i = 0; i < versioning.length; i++)
               {
                  // Page names must be unique; a duplicate fails with its row index and name, e.g.
                  // "... : 3 - schedredactC".
                  if (table.containsKey(versioning[i][0]))
                     throw new Exception ("Invalid JSP version configuration: " + i + " - " + versioning[i][0]);
                  table.put(versioning[i][0], new VersionEntry(versioning[i][1]));
               }
               versionCheck = table;
               initialise = false;
            }
         }
      }
   }

   /**
    * Throws both for a page name not in the table and for a version that does not match the
    * expected text.
    */
   public void setVersion(String pagename, String version) throws Exception
   {
      VersionEntry version_entry = (VersionEntry)versionCheck.get(pagename);
      if (version_entry == null)
      {
         jiLogManager.logText(id, "Unknown or deprecated jsp:  " + pagename);
         throw new Exception("JSP obsolete or version setting missing: " + pagename + ": " + version);
      }

      // Entries are shared across instances, so matched reflects only the most recent version
      // reported for this page.
      version_entry.setActualVersion(version);

      if (!version_entry.isMatched())
         throw new Exception("Incorrect version of JSP page: " + pagename + ": " + version);
   }

   /**
    * Expected version from the table and the last reported version for one page; unmatched until a
    * version is set.
    */
   private class VersionEntry
   {
      String expectedVersion;
      String actualVersion;
      boolean matched;

      VersionEntry(String expectedVersion)
      {
         this.expectedVersion = expectedVersion;
         matched = false;
      }

      void setActualVersion(String actualVersion)
      {
         this.actualVersion = actualVersion;
         // expectedVersion always comes from the table and is not null, so a null actual version
         // gives false rather than throwing.
         matched = (expectedVersion.equals(this.actualVersion));
      }

      boolean isMatched()
      {
         return matched;
      }
   }
}
