package jibs;

import java.io.File;

import ji.logging.jiLogger;

/**
 * Builds the class loader for the application jars. Adds convenience functionality
 * for locating the jars and the working path.
 */
public class ClassLoaderBuilder
	{
	/** Perform any output to the log file of the application. */
	protected jiLogger logger;
	
	/** Controls whether debugging output should be captured. */
	protected boolean debug;
	
	/** Controls whether exceptions are logged. */
	protected boolean logExceptions;
	
	/** Used for the working path where the file can be extracted to. */
	protected String rootName;
	
	/** Names of the jars to be loaded from the parent classloader. */
	private String[] overriddenJars = null;
	
	/** The cached working directory. */
	private File cachedFile = null;
	
	/**
	 * Create the class loading wrapper.
	 * @param logger the mechanism used to log any debugging or trace to.
	 * @param debug if true then debugging will be send to the logger.
	 * @param traceException if tru then traces of any exceptions made will be sent to the logger.
	 * @param rootName used for the working path where the file can be extracted to.
	 */
	public ClassLoaderBuilder(jiLogger logger, boolean debug, boolean traceException, String rootName)
		{
		this.logger = logger;
		this.debug = debug;
		this.logExceptions = traceException;		
		this.rootName = rootName;
		}
	
	/**
	 * Specify the jars whose classes are to be loaded from the parent classloader.
	 *
	 * @param overriddenJars the names of the jars.
	 */
	public void setOverriddenJars(String[] overriddenJars)
		{
		this.overriddenJars = overriddenJars;
		}
	
	/**
	 * Get the jars whose classes are to be loaded from the parent classloader.
	 *
	 * @return a collection of names of jar files.
	 */
	public String[] getOverriddenJars() {
        return overriddenJars;
    }
	
	/**
	 * Resolve the resource path.
	 * 
	 * @param xmlRoot the name of the resource.
	 * @return the path to the file.
	 * @throws Exception if the resource could not be found.
	 */
	public String resolveResourcePath(String xmlRoot)
	throws Exception
		{
		return ResourcePaths.findResourcePath(xmlRoot, logger, true);
		}
	
	
	/**
	 * Get the main jar file.
	 *
	 * @return a <code>File</code> object representing the main jar. 
	 */
	public File getMainJarFile()
	throws Exception
		{
		return ResourcePaths.getResourceBaseFile();
		}
	
	/**
	 * Get the full path to where the external Java jar can be located and added to the classpath.
	 *
	 * @return the path to the external jar.
	 */
	public String getExternalResourcePath()
		{
		return ResourcePaths.getResourcePath();
		}
	
	/**
	 * Get the File that represents the external Java jar that needs to be added to the classpath.
	 *
	 * @return the file for the external jar.
	 */
	public File getExternalJarFile()
	throws Exception
		{
		return ResourcePaths.getResourceFile();
		}
	
	/**
	 * Create the cachedFile if it has not already been created.
	 *
	 * @return the File object based on the cachedFile property.
	 */
	public final File getCachedFile(String branch)
	throws Exception
		{
		// The directory is resolved only once. Later calls ignore branch. A null result is not
		// cached, so resolution is retried on the next call.
		if (cachedFile == null)
			{
			cachedFile = createFile(branch);
			}
		return cachedFile;
		}
	
	/**
	 * Generate a file object for the working path.
	 *
	 * @return the File for the working path, or null if it could not be resolved.
	 */
    protected File createFile(String branch) 
    throws Exception
		{
		File f = null;
		// Null means no working path could be resolved. This is passed on without an exception.
		String cacheFolder = ResourceUtils.resolveWorkingPath(branch, rootName, logger, debug);
		if (cacheFolder != null)
			{
			f = new File(cacheFolder);
			}
		return f;
		}
	
	/**
	 * Get's the classloader that handles the loading of classes and locating
	 * resources used by various jars that are used by the application.
	 * 
	 * @param controlClass the resource used to resolve the resource path.
	 * @param cachedPath the branch used to resolve the working path.
	 * @return a special class loader that supports the loading of any classes
	 * and resources that cannot be located within the JVM.
	 * @throws Exception if the classloader cannot be created.
	 */		
	public ClassLoader createClassLoader(String controlClass, String cachedPath)
	throws Exception
		{
		// step records the stage in progress so the catch can name it. Set it before each stage
		// starts.
		int step = 0;
		try 
			{
			// When ResourcePaths is not yet resolved the flag is true. That disables the
			// file-system fallback during jar extraction.
			ClassLoaderFactory.ClassPathBuilder builder = new ClassLoaderFactory.ClassPathBuilder(!ResourcePaths.isResolved());
			
			step = 0;
			String resourcePath = resolveResourcePath(controlClass);
			// The resource path is added first and the external path second. That order is the
			// order in which extraction tries locations.
			builder.addJarName(resourcePath);
			step = 1;
			File mainJar = getMainJarFile();
			if (mainJar != null)
				{
				builder.addJarFile(mainJar);
				}
			if (debug && logger != null)
				{
				logger.log("ResourcePath: " + resourcePath);
				if (mainJar == null)
					{
					logger.log("No Main Jar File Path could be set");
					}
				else
					{
					logger.log("Main Jar File Path: " + mainJar.getAbsolutePath());
					}
				}
			
			// Next step - look for the external jar.
			step = 2;
			// Added even if null; extraction would then build its location from "null".
			String externalJarPath = getExternalResourcePath();
			builder.addJarName(externalJarPath);
			step = 3;
			File externalJarFile = getExternalJarFile();
			if (externalJarFile != null)
				{
				builder.addJarFile(externalJarFile);
				}
			if (debug && logger != null)
				{
				logger.log("External ResourcePath: " + externalJarPath);
				if (externalJarFile == null)
					{
					logger.log("No external Jar File Path could be set");
					}
				else
					{
					logger.log("External jar File Path: " + externalJarFile.getAbsolutePath());
					}
				}
			
			
			step = 4;
			UrlCodec.checkJarVersion("ji.server.external.jiv2", JarNames.getExternalJarName());
		
			step = 5;
			// This may be null. new File(null, ver) then resolves ver against the current
			// directory.
			File working = getCachedFile(cachedPath);
			String[] overridden = getOverriddenJars()	;
			
			if (debug && logger != null)
				{
				if (overridden != null && overridden.length != 0)
					{
					StringBuffer buf = new StringBuffer();
					String delim = "";
					for (int i = 0; i < overridden.length; i++)
						{
						buf.append(delim);
						buf.append(overridden[i]);
						delim = ", ";
						}
					logger.log("Overridden jars: " + buf.toString());
					}
				else
					{
					logger.log("No overridden jars");
					}
				}
			
			step = 6;
			// getClassLoader returns null for classes on the bootstrap loader, hence the fallback
			// to the thread context loader.
			ClassLoader parent = (logger != null) ? logger.getClass().getClassLoader() : null;
			
			if (parent == null)
				{
				parent = Thread.currentThread().getContextClassLoader();
				}
			
			step = 7;
			// rootName doubles as the loader name. The factory can return null without throwing.
			return ClassLoaderFactory.createClassLoader( parent,
														builder, 
														overridden, 
														working,
														logger,
														debug,
														logExceptions,
														rootName);
			}
		catch (Exception ex)
			{
			// The stage message is only logged in debug mode.
			if (debug && logger != null)
				{
				String message = null;
				switch (step)
					{
					case 0:
						message = "Could not validate " + 
						          JarNames.getServerJarName() + " or " + 
								  JarNames.getExternalJarName() + " resource path";
						break;
					case 1:
						message = "Could not calculate the " + JarNames.getServerJarName() + " URL";
						break;
					case 2:
					case 3:	
						message = "Could not calculate the " + JarNames.getExternalJarName() + " URL";
						break;
					case 4:
						message = JarNames.getExternalJarName() + " version could not be validated";
						break;
					case 5:
						message = "Could not validate/calculate the working path";
						break;
					case 6:
						message = "Could not retrieve parent classloader";
						break;
					case 7:
						message = "Could not instantiate Viewone classloader";
						break;
					default:
						message = "Problem occured initialising the burner.";
					}
				logger.log(message + ": " + ex.toString());
				}
			// The original exception is always rethrown.
			throw ex;
			}
		}	
	}
