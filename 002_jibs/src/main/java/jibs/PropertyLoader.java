/*
 * Builds a servlet's configuration properties. ConfigLoader fills them from a properties file or
 * from the init parameters, then the keys are lower-cased, and a system property named keyPrefix +
 * ".config" can override entries. inheritParentProperties then adds default entries that are still
 * absent, with the function-name prefix removed.
 */
package jibs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;

import ji.logging.jiLogger;

public class PropertyLoader 
{
	/**
	 * Load the properties file into a properties object
	 */
	public static final Properties loadProperties(String keyPrefix, HttpServlet servlet,boolean isFilter, jiLogger logger, String viewspaceWorkingDirectoryKey ) throws ConfigException 
	{
		// For example, a servlet named "viewer" gets the default file name "viewer.properties".
		String defaultProperties = servlet.getServletName() + ".properties";
		ServletInitParams initParams = new ServletInitParams( servlet.getServletConfig(), isFilter );
		ServletContext servletContext = servlet.getServletContext();
		Properties configProperties = new Properties();

		ConfigLoader.loadProperties(new ConfigProperties(configProperties), initParams, servletContext, viewspaceWorkingDirectoryKey, defaultProperties, logger, keyPrefix );

		// force all keys to lower-case
        ArrayList propList= new ArrayList(configProperties.keySet().size());
        // The keys are copied to a list first so that entries can be removed and re-added while
        // looping. Keys that differ only in case collapse into one entry.
        propList.addAll(configProperties.keySet());
        String alias=null;
        Object val=null;
        if (logger!=null){
        	logger.log("Properties: ");
        }
		for (int i = 0; i < propList.size(); i++) 
		{
            alias=(String)propList.get(i);
            val=configProperties.remove(alias);
            alias=StringUtil.toLowerCase(alias);
            configProperties.put(alias, val);
            if (logger!=null){
            	logger.log("   "+alias+"="+val);
            }
		}
        
        String propertyOverride = System.getProperty(keyPrefix + ".config");
        if (propertyOverride!=null)
        {
        	servlet.log("Overriding with properties set on system parameters: "+propertyOverride);
          	// Each "|"-separated token is parsed by NameValuePair and stored under its lower-cased
          	// name, replacing any value loaded from the file.
          	StringTokenizer tok= new StringTokenizer(propertyOverride,"|");
          	String temp= null;
          	NameValuePair nvp= null;
          	while (tok.hasMoreTokens())
          	{
          		temp=tok.nextToken();
          		nvp = new NameValuePair(temp);
          		configProperties.put(nvp.getName().toLowerCase(),nvp.getValue() );
          		servlet.log("System parameter override: "+nvp);
          	}
        }  

		try {
			// set the system property ignorejicheck when that property is configured
			if (configProperties.get("ignorejicheck") != null) {
				System.setProperty("ignorejicheck", "true");
			}
		} catch(Exception ignore) {}
		
		return configProperties;

	}
	
	
	public static final void addPropertyIfAbsent( Properties target, String key, String value, String from, HttpServlet servlet )
	{
		// The key is lower-cased to match the target's keys. An existing entry is never replaced,
		// and only additions are logged.
		String propertyName = key.toLowerCase(Locale.ENGLISH);
		
		if( target.containsKey( propertyName ) == false )
		{
			target.setProperty( propertyName, value );
			servlet.log( from + " property added in " + servlet.getServletName() + ":  " + key + "=" + value );
		}
	}
	
	/** 
	 * inherit properties from the default viewspace properties and add any 
	 * that are not present
	 * 
	 * @param properties the local Properties for the servlet
	 * @param defaultViewspaceProperties the default viewspace properties  
	 * @param servlet the HttpServlet we are inheriting into
	 */
	public static final void inheritParentProperties( Properties properties, Properties defaultViewspaceProperties, HttpServlet servlet, boolean isFilter, String funcName )
	{
		// only merged when the flag is set
		if( isFilter )
		{
			// Each key loses its function prefix, so "navigator.label" with funcName "navigator"
			// becomes "label".
			if( defaultViewspaceProperties != null )
			{
				String key = null ;
				for( Iterator ik = defaultViewspaceProperties.keySet().iterator() ; ik.hasNext() ; )
				{
					key = (String) ik.next() ;
					String fixedKey = ConfigLoader.getLocalParamName( key, funcName ) ;
					addPropertyIfAbsent( properties, fixedKey, defaultViewspaceProperties.getProperty(key), "Parent", servlet ) ;
				}
			}
		}
	}

}
