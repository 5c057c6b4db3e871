/*
 * An abstract servlet base that ties a servlet's lifecycle to a log writer registered with
 * jiLogManager under the servlet's name. init only records servletName and logs the deployment
 * location. configure must be called afterwards, and it runs a fixed order: read hosting details,
 * load and merge properties, apply defaults, build the logger from those properties, then settle
 * the working directory. setProperties, setConfigDir and setConfigKey only take effect if they are
 * called before configure. The support field must be assigned before configure or resolveLogFile,
 * because both call support.createLogger. destroy clears the properties and closes the named
 * logging.
 */
package jibs;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import ji.logging.jiLogger;
import ji.server.logging.jiLogging;
import ji.server.util.cl.jiServletConfig;

import startji.logging.jiLogManager;
import startji.logging.jiLogWriter;
import startji.logging.jiLoggingLogger;
import startji.logging.jiLoggingPropertyInitialisation;

public abstract class BaseServlet extends HttpServlet 
                                  implements jiLogger, jiLoggingLogger
{
   private static final long serialVersionUID = 1L;

   /**
    * Delegates to the context overload using this config's servlet context.
    */
   public static String resolvePath(ServletConfig config, String txt)
   {
      return resolvePath(config.getServletContext(), txt);
   } 
   
  
   /**
    * The key for every jiLogManager call made by this class; it stays null until init runs.
    */
   protected String servletName;

   /**
    * If this is non-null before configure, the directory is only checked, not derived from the
    * properties.
    */
   protected String     configDir = null;
   protected LogSink    support;
   /**
    * Set through setConfigKey; when non-null it takes precedence over the configDirContextKey init
    * parameter.
    */
   private   String     configKey;
   /**
    * If this is already set when configure runs, PropertyLoader is skipped and the supplied object
    * is used as is.
    */
   protected Properties properties = null;
   /**
    * True only when the config is a jiServletConfig that reports itself hosted; otherwise it keeps
    * its default of false.
    */
   private   boolean    hosted;
   private   String     functionName; 
   
   /**
    * Returns the live Properties object, so changes made by callers affect this servlet.
    */
   public Properties getProperties()
   {
      return this.properties;
   }   
   
   /**
    * The tag that every log call and destroy use to address the log writer.
    */
   protected String getServletTag()
   {
      return servletName;
   }
   
   protected final boolean isHosted()
   {
      return hosted;
   }
   
   /**
    * sets up the trace writer
    * 
    * @param logFile the fully qualified path to the log file, or null to
    *                log to standard output
    */
   protected void setupLogger(File logFile)
   {
      // Locks on this instance so that two setups on the same servlet cannot interleave replacing
      // the writer.
      synchronized (this)
      {
         // A null file installs a console writer, which sends text to System.out and stack traces
         // to printStackTrace, unformatted.
         if (logFile == null)
         {
            jiLogManager.setLogWriter(servletName,
                                      new jiLogWriter()
                                          {
                                             public void logStackTrace(Throwable e)
                                             {
                                                e.printStackTrace();
                                             }

                                             public void logText(String text)
                                             {
                                                System.out.println(text);
                                             }

                                             public boolean createFormattedMessage()
                                             {
                                                return false;
                                             }
                                          });
         }
         else
         {   
            try
            {
               File parent = logFile.getParentFile();
               String name = logFile.getName();
         
               // The debugLogging property decides whether stack traces are traced; it defaults to
               // false.
               boolean traceStackTrace = 
                  ConfigLoader.getBooleanProperty(getProperties(),"debugLogging",false);
               // The rolling log takes its size from logFileSize (default "5mb") and its file
               // count from logFileCount (default 10).
               jiLogging log = jiLogging.getLogging(servletName, 
                                                    traceStackTrace,
                                                    name,
                                                    parent,
                                                    ConfigLoader.getDurationProperty(getProperties(),
                                                                                     "logFileSize",                                            
                                                                                     DurationParser.DEFAULT_UNIT,
                                                                                     "5mb",
                                                                                     "512",
                                                                                     this),
                                                    ConfigLoader.getIntProperty(getProperties(),
                                                                                "logFileCount",
                                                                                10,
                                                                                " file count",
                                                                                2,
                                                                                this),
                                                    false);
               log.setMessageFormat("<<threadid>> <<datetime>> <<timeprocessing>>: <<textmessage>>");
               jiLogManager.setLogWriter(servletName,log);
            }
            catch (FileNotFoundException fnfx)
            {
               // Leaves any earlier writer in place and reports through the container's log via
               // super.log.
               super.log("Can't create logger because " + logFile.toString() + " cannot be found");
            }
            catch (Exception ex)
            {
               ex.printStackTrace();
               // Any other failure falls back to the console writer; the null branch cannot reach
               // this catch again.
               setupLogger((File)null);
            }
         }
      }
   }
   
   
	/**
	 * handles loggin for the servlet
	 * 
	 * @param text the text to be logged
	 */
   public void log(String text)
   {
      // Overrides GenericServlet.log, so container-style log calls are routed to jiLogManager
      // under this servlet's tag.
      jiLogManager.logText(getServletTag(), text);
   }
    
   /**
    * handles logging for the servlet
    * @param message      the message text to be trace if not blank
    * @param throwable    the throwable object whose stack trace is to be logged
    */
   public void log(String message, Throwable throwable) 
   {
      // An empty message is skipped, and the stack trace is written only while jiLogManager has
      // stack tracing enabled.
      if (!StringUtil.isEmpty(message))
         jiLogManager.logText(getServletTag(),message);
      if (jiLogManager.isStackTrace())
         jiLogManager.logTraceStackTrace(getServletTag(),throwable);
   }
   
   public void logMessage(String text)
   {
      jiLogManager.logText(getServletTag(),text);
   }
   
   public void logException(Throwable thrown) 
   {      
      jiLogManager.handleException(getServletTag(), thrown);
   }

   
   
   
   
   protected String getConfigKey()
   {
      // A key set with setConfigKey wins; otherwise the init parameter is read, and the result may
      // be null.
      if (configKey != null)
         return configKey;
      return getInitParameter("configDirContextKey");
   }
   
   protected void applyDefaultProperties(Properties properties)
   {
      log("Server module default properties setting");
      // placeholder if needed
   }
   
   /**
    * Picks the log target in this order: the logFile property; otherwise a file derived from
    * logdir; otherwise none. For example, logdir=/logs, servlet "v" and getLogName "t" give
    * /logs/v/t.log. If /logs/v cannot be made a directory, the result is /logs/v_t.log.
    */
   private void createLogger()
   {
      try
      {
         String logFileStr = ConfigLoader.getString(properties,
                                                    "logFile",
                                                    null);
         
         if (logFileStr == null)
         {
            String logDir = ConfigLoader.getString(properties,
                                                   "logdir",
                                                   null);         
            
            if (logDir != null)
            {
               // create log file in this direcotry
               File logDirFile = new File(logDir, getServletName());
               
               // mkdirs also returns false when the directory already exists, so the
               // exists/isDirectory check decides whether to fall back to the flat file name.
               if (!logDirFile.mkdirs())
               {
                  if (!logDirFile.exists() || !logDirFile.isDirectory())
                  {
                     // couldn't create it - put log in the <dir..>
                     File logFileFile = new File(logDir,
                                                 getServletName() + "_" 
                                                 + getLogName() + ".log");
                              
                     logFileStr = logFileFile.getAbsolutePath();
                  }
               }
               
               if (logFileStr == null)
               {
                  File logFileFile = new File(logDirFile,
                                              getLogName() + ".log");
                  logFileStr = logFileFile.getAbsolutePath();
               }
            }
         }
         
         // A null path disables logging. "<stdout>", matched in any case, sends output to the
         // console. Any other value is resolved as a file.
         if (logFileStr == null)
         {
            log("No logFile parameter specified, logging is disabled.");
         }
         else if (logFileStr.equalsIgnoreCase("<stdout>"))
         {
            log("logFile parameter specified, sending all logging to standard out");
            setupLogger((File)null);
         }
         else
         {
            File logFile = resolveLogFile(logFileStr,
                                          servletName);
            if (logFile == null)
            {
               log("logFile parameter specified, but points to an invalid path");
            }
            else
            {
               String filePath = logFile.getAbsolutePath();
               log("logFile parameter specified, sending all logging to " 
                   + filePath);
               setupLogger(logFile);
            }
         }
      }
      catch (Throwable thx)
      {
         // Any Throwable is swallowed, so configure carries on without a file logger.
         log("Unable to create logger");
      }    
   }
   
      
   /**
    * Supplies the base name of the .log file built in the logdir case.
    */
   protected abstract String getLogName();
   
   
   /**
    * Resolves the path through ServletWorkingPaths. It then checks that the parent directory is
    * writable by creating and deleting writetest.tmp. A failed check is ignored, and the resolved
    * file is returned either way.
    */
   public File resolveLogFile(String path,
                              String waterMark)
   throws Exception
   {
      File doc = ServletWorkingPaths.resolveFile(path,  
                                                 getServletContext(),
                                                 support.createLogger(true),
                                                 true,
                                                 true,
                                                 false,
                                                 "Log File");

      if ((doc != null) && (doc.getParentFile().exists()))
      {
         File testFile = new File(doc.getParentFile(), "writetest.tmp");
         try
         {
            if (testFile.createNewFile())
               testFile.delete();
         }
         catch (Exception exNotWritable)
         {
            // directory not writable - ignored
         }
      }
      
      return (doc);
   }
   
   
   /**
    * Tries three forms in order. An absolute path is returned as is. Next comes the context's real
    * path, as for an expanded web application. Last comes a resource URL, returned as a URL
    * string. The result is null when none of them applies.
    */
   public static String resolvePath(ServletContext context, 
                                    String         txt)
   {
      
      if (txt != null)
      {
         File file = new File(txt);
         
         if (file.isAbsolute())
            return file.getAbsolutePath();
      }
         
      String path = context.getRealPath(txt);
      if (path != null)
         return ((new File(path)).getAbsolutePath());
      URL url = null;
      try
      {
         // ServletContext.getResource requires a path that begins with "/", so a relative name
         // like "WEB-INF/a" is looked up as "/WEB-INF/a".
         if (txt.startsWith("/"))
         {
            url = context.getResource(txt);
         }
         else
         {
            url = context.getResource("/" + txt);
         }
      }
      catch (MalformedURLException muex)
      {
         // do nothing
      }
      
      if (url != null)
         return url.toString();
      else
         return null;
   }
   
   
   /**
    * super.init must run first so that getServletContext and getInitParameter work. servletName is
    * set before the first log call so the message goes under the right tag. Configuration itself
    * is left to configure.
    */
   public void init(ServletConfig config) 
   throws ServletException  
   {
      super.init(config);

      
      // recover as much diagnostic information as posible even if the host
      // application is miss configured
      servletName = config.getServletName();  

      // issue a log message for deployment location
      log(servletName + " deployment location - " + resolvePath(config,"/"));      
   }
   
 

   
   /**
    *  configures the servlet from its config and properties
    *  
    *  @param config the servlet config to use
    *  @throws Exception if configuration failed
    */
   protected void configure(ServletConfig config)
   throws Exception
   {
      // Stays null unless a hosted jiServletConfig supplies parent properties to inherit.
      Properties parentProperties = null;
      
      if (config instanceof jiServletConfig)
      {
         hosted = ((jiServletConfig)config).isHosted();
         if(hosted)
         {
            functionName = ((jiServletConfig)config).getFunctionName();
            parentProperties = ((jiServletConfig)config).getParentProperties();
         }
      }
      
      // Loading happens only here, so properties passed to setProperties beforehand replace the
      // load entirely.
      if (properties == null)
         properties = PropertyLoader.loadProperties(servletName,
                                                    this,
                                                    isHosted(),
                                                    support.createLogger(true),
                                                    getConfigKey());
      
                  
      // inherit server properties if necessary
      PropertyLoader.inheritParentProperties(properties, parentProperties,
                                    this,isHosted(),functionName);


      // Runs after the parent merge, so subclass defaults see the combined set.
      applyDefaultProperties(properties);

      
      // An empty set is only reported, not treated as an error.
      if (properties != null && properties.size() == 0)
         support.addLogEntry("No property key value pairs found.",false);

      
      
      // create logger after the properties have been loaded
      createLogger();

      // in case a debugTrace property was found during logger creation
      // setup tracing where possible
      jiLoggingPropertyInitialisation.initTrace(properties,this);

      // The working directory depends on properties loaded above; trace level 21 controls how much
      // detail the lookup logs.
      if (configDir == null)
      {
         // find the working directory from the properties and servlet context
         configDir = ServletWorkingPaths.getWorkingPath(properties,
                                                        servletName,
                                                        config.getServletContext(),
                                                        support.createLogger(true),
                                                        (jiLogManager.isTrace(21)));
      }
      else
      {
         // someone has specified the working directory through the externally
         // called setConfigDir() method, so simply check the explicitly
         // provided configDir
         ResourceUtils.canonicalWorkingPath(new File(configDir), 
                                            servletName,
                                            support.createLogger(true));
      }
   }
   
   /**
    * Clearing empties the same object a caller may have passed to setProperties. Logging is closed
    * under the same tag that setupLogger registered.
    */
   public void destroy()
   {
      if (properties != null)
      {
         properties.clear();
         properties = null;
      }
      jiLogging.closeLogging(getServletTag());
      
      super.destroy();
   }
   
   /**
    * Only takes effect if called before configure.
    */
   public void setProperties(Properties properties)
   {
      this.properties = properties;
   }   
   
   /**
    * Only takes effect before configure; configure then checks the given directory instead of
    * deriving one.
    */
   public void setConfigDir(String configDir)
   {
      this.configDir = configDir;
   }
   

   
   /**
    * Only takes effect before configure, where getConfigKey is consulted.
    */
   public void setConfigKey(String configKey)
   {
      this.configKey = configKey;
   }
}
