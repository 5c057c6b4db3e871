package app.streamer.servlet;

import java.io.File;
import jibs.DurationParser;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import ji.logging.jiLogger;
import ji.server.ServerControl;
import ji.server.logging.jiLogging;
import ji.server.util.ServletPaths;
import ji.server.util.ServletProperties;
import ji.server.util.ServerPaths;
import ji.server.util.ServerProperties;
import ji.server.util.cl.jiServletConfig;

import startji.logging.jiLogManager;
import startji.logging.jiLogWriter;
import startji.logging.jiLoggingLogger;
import startji.logging.jiLoggingPropertyInitialisation;
import startji.util.StringUtils;

/**
 * Base servlet that loads the configuration properties, sets up logging and
 * resolves the working path.
 */

public abstract class ConfigurableServlet extends HttpServlet implements jiLoggingLogger, jiLogger {
	
	/**
	 * generated
	 */
	private static final long	serialVersionUID					= 1L;
	
	protected String			logName;
	
	protected String			workingPath							= null;
	
	protected ServerControl		serverContext;
	
	private String				configDirContextKey;
	
	protected Properties		properties							= null;
	
	// The following are used in hosted mode
	private boolean				hosted;
	
	private String				functionName;
	
	/**
	 * Resolves the given path to an absolute path within the web site.
	 * 
	 * @param pConfig
	 *            the servlet config object
	 * @param pPath
	 *            the path to resolve, either an absolute context path
	 *            (beginning with /),
	 *            or a relative path (no leading /) relative to the root of the
	 *            web application.
	 * @return an absolute file path, a resource URL, or null if neither can
	 *         be resolved
	 */

	public static String resolveConfigPath(ServletConfig pConfig, String pPath) {
		ServletContext servletContext = pConfig.getServletContext();
		return resolveContextPath(servletContext, pPath);
	}
	
	public String getWorkingPath() {
		return workingPath;
	}
	
	public Properties getProperties() {
		return properties;
	}
	
	protected String getLogName() {
		return logName;
	}
	
	protected final boolean isHosted() {
		return hosted;
	}
	
	protected void initLogging(final File pLogFile) {
		synchronized (this) {
			if (pLogFile == null) {
				//write to stdout
				jiLogManager.setLogWriter(logName, new jiLogWriter() {
					
					@Override
					public void logStackTrace(Throwable e) {
						e.printStackTrace();
					}
					
					@Override
					public void logText(String pMessage) {
						System.out.println(pMessage);
					}
					
					@Override
					public boolean createFormattedMessage() {
						return false;
					}
				});
			}
			else {
				try {
					File parentDirectory = pLogFile.getParentFile();
					String logName = pLogFile.getName();
					
					jiLogging logging = jiLogging.getLogging(this.logName, ServerProperties.getBooleanParam(getProperties(), "debugLogging", false), logName,
						parentDirectory, ServerProperties.getSizeParam(getProperties(), "logFileSize", DurationParser.BYTES, "5mb", "512",
							this),
						ServerProperties.getIntParam(getProperties(), "logFileCount", 10, " file count", 2, this), false);
					logging.setMessageFormat("<<threadid>> <<datetime>> <<timeprocessing>>: <<textmessage>>");
					jiLogManager.setLogWriter(this.logName, logging);
				}
				catch (FileNotFoundException ex) {
					super.log("Can't create logger because " + pLogFile.toString() + " cannot be found");
				}
				catch (Exception ex) {
					ex.printStackTrace();
					initLogging((File) null);
				}
			}
		}
	}
	
	@Override
	public void log(String pMessage) {
		jiLogManager.logText(getLogName(), pMessage);
	}
	
	@Override
	public void log(String pMessage, Throwable pThrowable) {
		if (!StringUtils.isBlank(pMessage)) {
			jiLogManager.logText(getLogName(), pMessage);
		}
		if (jiLogManager.isStackTrace()) {
			jiLogManager.logTraceStackTrace(getLogName(), pThrowable);
		}
	}
	
	/**
	 * writes the text to the application's log
	 * 
	 * @param pMessage
	 *            the message to log
	 */
	public void logText(String pMessage) {
		jiLogManager.logText(getLogName(), pMessage);
	}
	
	/**
	 * passes the exception to the log manager for handling
	 * 
	 * @param pThrowable
	 *            the exception from which to log
	 */
	public void logStackTrace(Throwable pThrowable) {
		jiLogManager.handleException(getLogName(), pThrowable);
	}
	
	protected String getConfigDirContextKey() {
		if (configDirContextKey != null)
			return configDirContextKey;
		return getInitParameter("configDirContextKey");
	}
	
	/**
	 * Override in the derived servlet when a default property used in the
	 * derived module has changed
	 */
	protected void setDefaultProperties(Properties pProperties) {
		log("Server module default properties setting");
	}
	
	/**
	 * Call to this member function can be done in the
	 * {@link #setDefaultProperties} member function to set the default property
	 * list
	 */
	protected final void setDefaultProperty(Properties pProperties, String pPropertyName, String pDefaultValue) {
		ServletProperties.addPropertyIfAbsent(pProperties, pPropertyName, pDefaultValue, "Default", this);
	}
	
	private void setupLogFile() {
		try {
			String key = "logFile";
			String logFile = ServerProperties.getString(properties, key, (String) null);
			if (logFile == null) {
				String defaultDirectory = ServerProperties.getString(properties, "logdir", null);
				if (defaultDirectory != null) {
					File dir = new File(defaultDirectory, getServletName());
					boolean newdir = dir.mkdirs();
					if (newdir || (dir.exists() && dir.isDirectory()))
						logFile = new File(dir, getServerLicenseName() + ".log").getAbsolutePath();
					else {
						// the servlet directory is not available, log directly into the log directory
						logFile = new File(defaultDirectory, getServletName() + "_" + getServerLicenseName() + ".log").getAbsolutePath();
					}
				}
			}
			if (logFile == null) {
				log("No " + key + " parameter specified, logging is disabled.");
			}
			else if (logFile.equalsIgnoreCase("<stdout>")) {
				log(key + " parameter specified, sending all logging to standard out");
				initLogging((File) null);
			}
			else {
				File file = resolveLogFile(logFile, this.logName);
				if (file == null) {
					log(key + " parameter specified, but points to an invalid path");
				}
				else {
					String realLogFile = file.getAbsolutePath();
					log(key + " parameter specified, sending all logging to " + realLogFile);
					initLogging(file);
				}
			}
		}
		catch (Throwable e) {
			log("Unable to create logger");
		}
	}
	
	/**
	 * Returns the server module part of the license name
	 */
	protected abstract String getServerLicenseName();
	
	public File resolveLogFile(String logFile, String pLastPart) throws Exception {
		File file = ServletPaths.resolveServletFile(logFile, getServletContext(), serverContext.getLogger(true), true, true, false, "Log File");
		
		if (file != null && file.getParentFile().exists()) {
			File testFile = new File(file.getParentFile(), "writetest.tmp");
		
			try {
				if (testFile.createNewFile()) {
					testFile.delete();
				}
			}
			catch (Exception ex) {
				// the log directory is not writable
				file = null;
			}
		}
		return file;
	
	}
	
	public static String resolveContextPath(ServletContext servletContext, String pPath) {
		if (pPath != null) {
			File aPath = new File(pPath);
			if (aPath.isAbsolute() && !isWebAppPath(servletContext, pPath))
				return aPath.getAbsolutePath();
		}
		String attempt = servletContext.getRealPath(pPath);
		if (attempt != null)
			return new File(attempt).getAbsolutePath();
		URL url = null;
		try {
			if (pPath.startsWith("/"))
				url = servletContext.getResource(pPath);
			else
				url = servletContext.getResource("/" + pPath);
		}
		catch (MalformedURLException e) {
			// fall thru
		}
		if (url != null) {
			attempt = url.toString();
			return attempt;
		}
		return null;
	}
	
	/** Whether the web app holds the path: a context path (/WEB-INF/...) is absolute on Unix too. */
	private static boolean isWebAppPath(ServletContext servletContext, String pPath) {
		try {
			return servletContext.getResource(pPath) != null;
		}
		catch (MalformedURLException e) {
			return false;
		}
	}
	
	/**
	 * The servlet's lifecycle startup method.
	 */
	@Override
	public void init(ServletConfig pConfig) throws ServletException {
		super.init(pConfig);
		logName = pConfig.getServletName();
		log(logName + " deployment location - " + resolveConfigPath(pConfig, "/"));
	}
	
	protected void configure(ServletConfig pConfig) throws Exception {
		Properties parentProperties = null;
		if (pConfig instanceof jiServletConfig) {
			hosted = ((jiServletConfig) pConfig).isHosted();
			if (hosted) {
				functionName = ((jiServletConfig) pConfig).getFunctionName();
				parentProperties = ((jiServletConfig) pConfig).getParentProperties();
			}
		}
		
		if (properties == null) {
			properties = ServletProperties.loadProperties(logName, this, isHosted(),
				serverContext.getLogger(true), getConfigDirContextKey());
		}

		ServletProperties.addParentProperties(properties, parentProperties, this, isHosted(), functionName);
		
		setDefaultProperties(properties);
		
		if (properties != null) {
			if (properties.size() == 0)
				serverContext.log2("No property key value pairs found.", false);
		}
		
		setupLogFile();
		
		jiLoggingPropertyInitialisation.initTrace(this.properties, this);
		
		if (workingPath == null) {
			workingPath = ServletPaths.getWorkingPath(this.properties, logName, pConfig.getServletContext(), serverContext.getLogger(true),
				jiLogManager.isTrace(21));
		}
		else {
			ServerPaths.canonicalWorkingPath(new File(workingPath), logName, serverContext.getLogger(true));
		}
		
	}
	
	/**
	 * The servlet's lifecycle destroy method.
	 */
	@Override
	public void destroy() {
		if (properties != null) {
			properties.clear();
			properties = null;
		}
		jiLogging.closeLogging(getLogName());
		super.destroy();
	}
	
	/**
	 * To be used if the properties are loaded from some other configuration
	 * 
	 * @param pProperties
	 *            the properties
	 */
	public void setProperties(Properties pProperties) {
		properties = pProperties;
	}
	
	public void setWorkingPath(String p) {
		workingPath = p;
	}
	
	public void setConfigDirContextKey(String configDirContextKey) {
		this.configDirContextKey = configDirContextKey;
	}
	
}
