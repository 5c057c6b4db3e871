package jibs;

import java.net.URL;

/**
 * <code>JarNames</code> holds the main jar name, the code base and the
 * names of the server jar files.
 */
public class JarNames
{
	/**
	 * Static state is shared by every user of this class within the class loader and is not
	 * synchronized. Set it before it is read.
	 */
	private static String mainJar = null;

	/**
	 * The code base URL.
	 */
	private static URL codeBase = null;

	/** 
	 * Constructor.
	 */
	public JarNames()
	{
		// Instances carry no state. Every member is static.
		super();
	} 
	
	
	/**
	 * Set the code base URL.
	 * 
	 * @param   url - the code base URL.
	 */
	public static final void setCodeBase (URL url)
	{
		codeBase = url;
	}
	
	
	/**
	 * Set the name of the main jar file.
	 * 
	 * @param   jar - the name of the main jar.
	 */
	public static final void setMainJar (String jar)
	{
		mainJar = jar;
	}
	
	
	/**
	 * Get the name of the main jar file.
	 * 
	 * @return  jar - the name of the main jar.
	 */
	public static final String getMainJar ()
	{
		return mainJar;
	}
	
	
	/**
	 * Return a String containing the name of the server-side jar.
	 * <p>
	 * In this version this is always "jiserver.jar".
	 * 
	 * @return     The name of the server-side jar.
	 */
	public static final String getServerJarName ()
	{
		// Fixed name. It is not derived from the code base or the main jar.
		return "jiserver.jar";
	}
	
	
	/**
	 * Return a String containing the name of the jar for external
	 * classes.
	 * <p>
	 * In this version this is always "jiserver-external.jar".
	 * 
	 * @return     The name of the "external" jar.
	 */
	public static final String getExternalJarName ()
	{
		return "jiserver-external.jar";
	}
}
