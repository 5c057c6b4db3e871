package jibs;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;

import ji.logging.jiLogger;
import ji.server.util.cl.WorkingDirectoryException;
import ji.server.util.cl.jiPropertyBaseUtil;

/**
 * Static configuration helpers. They extend jiPropertyBaseUtil so its helpers are reachable
 * through this class, as in ConfigLoader.getLocalParamName.
 */
public final class ConfigLoader extends jiPropertyBaseUtil 
{
	/**
	 * Parse the ConfigProperties file as defined in the ServletContext
	 * 
	 * @param props the ConfigProperties object to loadStream the stream into
	 * @param initParams the configuration initParams from the ServletConfig, typically property name mapped to a value
	 * @param servletContext the ServletContext representing this webapp
	 * @param rootProperty the initparam that has the filename path of the properties file
	 * @param defaultProperties the name of the properties file to default for
	 * @param logger jiLogger to log to
	 * @throws ConfigException
	 */
	public static void loadProperties(ConfigProperties props,
			ServletInitParams initParams, ServletContext servletContext,
			String rootProperty, String defaultProperties,
			jiLogger logger, String prefix
		) throws ConfigException 
	{

		// Null when no property file path is configured. In that case init parameters are copied
		// instead, further down.
		String propertyFile = ServletWorkingPaths.getPropertyFilePath( initParams, rootProperty, defaultProperties, servletContext, logger, true );
		URL url = null;
		if (propertyFile != null) 
		{
			InputStream in = null;
			try 
			{
				// Resolution failure becomes a ConfigException carrying the original message.
				url = ServletWorkingPaths.resolveUrl( propertyFile,	servletContext, logger, true, true, true, "Property file" );				
			} 
			catch (WorkingDirectoryException e) 
			{
				throw new ConfigException("Cannot retrieve property file: " + e.getMessage());
			}
			
			// Recorded before loading, so the path is set even when the URL is null or the read
			// fails.
			props.setProperty("__propsFile__", propertyFile) ;
			
			if (url != null) 
			{
				if (logger != null) 
				{
					logger.log("Loading properties from " + url.toString());
				}

				try 
				{
					in = url.openStream();
					props.loadStream(in);
				} 
				catch (FileNotFoundException notFound) 
				{
					String message = "Could not find properties configuration file at "
							+ url.toString();
	
					throw new ConfigException( message ) ;
				} 
				catch (Exception ex) 
				{
					String error = "Error reading properties configuration file at " + url.toString() + " " + ex.getMessage() ;
					throw new ConfigException( error ) ;
				} 
				finally 
				{
					// The stream is closed on every path. A close failure is ignored so it cannot
					// replace the original outcome.
					if (in != null) 
					{
						try 
						{
							in.close();
						} 
						catch (IOException ioex) 
						{
							// close failed, nothing to do
						}
					}
				}
			} 
			else 
			{
				// With no URL the problem is only logged. props gets no values and no exception is
				// thrown.
				if (logger != null) 
				{
					logger.log("Unable to determine the location of the "
							+ defaultProperties + " file");
				}
			}
		} 
		else 
		{
			// Filters skip this fallback and get no init parameters copied.
			if( initParams.isFilter() == false )
			{
				if (logger != null) 
				{
					logger
							.log("Properties file path not defined in web.xml. All property values will be retrieved directly from web.xml.");
				}			
				
				for( Enumeration e = initParams.getInitParameterNames() ; e.hasMoreElements() ; )
				{
					String param = (String) e.nextElement() ;
					
					// Empty names are skipped. Names keep their original case here.
					if( StringUtil.isEmpty( param ) == false )
						props.setProperty( param, initParams.getInitParameter(param) );
				}
			}
		}

	}	
	/**
	 * A wrapper method that will read an integer from the configuration properties map.
	 * If no property is found, the method will use the default and, if set, log it
	 * @param configParams the properties
	 * @param propertyName the name of the property
	 * @param defaultValue the default value if no property is found
	 * @param defaultUnits the units for the value to be suffixed to the log statement. This is just for logging purposes; can be null and no text is logged.
	 * @param minValue values below this are replaced by the default
	 * @param logger the logger to allow messages to be logged
	 */
	public static int getIntProperty(Map configParams, String propertyName,
			int defaultValue, String defaultUnits, int minValue, jiLogger logger) 
	{
		
		if (defaultUnits==null) {
			defaultUnits = "";
		}

		if (configParams!=null) {
			// The name is looked up lower-cased, so the map must store lower-case keys.
			Object propertyValue = configParams.get(StringUtil.toLowerCase(propertyName));
            
			if (propertyValue instanceof String[]) 
			{
				// a multi-valued parameter: use the first value
				String[] vals = (String[]) propertyValue;
				// An empty array stays a String[] and falls to the non-String branch below, which
				// returns the default.
				if (vals.length>0) {
					propertyValue = vals[0];
				}
            }
            
			if ((propertyValue==null) || (propertyValue instanceof String)) 
			{
				String valueString = (String)propertyValue;
				
				if (valueString != null) 
				{
					try {
						int value = Integer.parseInt(valueString);
						// minValue itself is accepted. With minValue 1, "0" gives the default and
						// "1" stays 1.
						if (value<minValue) {
							if( logger != null )
								logger.log("Value for " + propertyName + " is too small (make it > " + minValue + "), using default " + defaultValue + defaultUnits );
							value = defaultValue;
						}
						return value;
					} catch (NumberFormatException e) {
						if( logger != null )
							logger.log("Invalid " + propertyName + " specified, using default " + defaultValue + defaultUnits);
						return defaultValue;
					}
				} 
				else 
				{
					if( logger != null )
						logger.log("No "+ propertyName + " specified, using default " + defaultValue + defaultUnits );
				}			
			} 
			else 
			{
				if( logger != null )
					logger.log("Configuration map is not made up of name=value String pairs, using default " + defaultValue + defaultUnits );
			}
		} 
		else 
		{
			if( logger != null )
				logger.log("No "+ propertyName + " specified, using default " + defaultValue + defaultUnits );
		}
		
		return defaultValue;
    } // getIntProperty()
	
	/**
	 * parse the boolean string. Only one of 'yes', 'true' or '1' will return TRUE, otherwise false
	 * comparison is not case-sensitive
	 * 
	 * @param value
	 */
	public static boolean parseBoolean( String value )
	{
		if( value != null )
		{
			String val = value.trim() ;
			// The value is trimmed first, so " Yes " is true. Anything else, such as "on" or "y",
			// is false.
			if( (val.length() > 0) &&
				(val.equalsIgnoreCase( "yes" ) 	|| 
				 val.equalsIgnoreCase( "true" ) || 
				 val.equalsIgnoreCase( "1" )) )
			{
				return true ;
			}
		}
		return false ;
	}

	/**
	 * look up the value as a boolean in a Properties Map. 
	 * Only one of 'yes', 'true' or '1' will return TRUE, otherwise false
	 * comparison is not case-sensitive
	 * @param props the property map
	 * @param key the name of the property key
	 * @param defaultValue the default if no property is found
	 * @return the boolean value 
	 */
	public static boolean getBooleanProperty(Map props, String key, boolean defaultValue) 
	{
		if( props != null )
		{
			Object object = props.get( StringUtil.toLowerCase(key) );
			
			if( object != null )
			{
				// A String present but not recognised gives false, not the default. Other types
				// and empty arrays fall through to the default.
				if (object instanceof String) 
				{
					String string = (String) object;
					if (ConfigLoader.parseBoolean(string)) 
					{
						return true;
					} 
					else 
					{
						return false;
					}
				}
				else if( object instanceof String[] )
				{
					String[] array = (String[]) object;
					
					if( array.length > 0 )
					{
						if (ConfigLoader.parseBoolean(array[0])) 
						{
							return true;
						} 
						else 
						{
							return false;
						}
					}
				}
			}
		}
		
		return defaultValue;
	} // getBooleanProperty()
	
	public static long getDurationProperty( Properties props, String key, DurationParser parser, String defaultValue, String minValue, jiLogger logger )
	{
		// props must not be null. Keys are held lower-cased.
		return parseDuration( key, props.getProperty( StringUtil.toLowerCase(key) ), parser, defaultValue, minValue, logger ) ;
	}
	
	public static long parseDuration( String key, String value, DurationParser parser, String defaultValue, String minValue, jiLogger logger )
	{
		long finalValue = 0 ;
		
		// A null or empty value uses the default. logger is used on every path, so it must not be
		// null.
		if( StringUtil.isEmpty( value ) == false )
		{
			try 
			{
				long parsed = DurationParser.parse( value, parser ) ;
				// An unparsable minValue counts as an invalid value if parsing throws
				// IllegalArgumentException, and the default is used.
				long minimum = DurationParser.parse( minValue, parser ) ;
				
				// Values below the minimum are raised to it, unlike getIntProperty, which falls
				// back to the default.
				if( parsed < minimum )
				{
					logger.log( "Value for " +  key + " is too small, using value " + minimum + " " + DurationParser.describe( minValue ) ) ;
					// set final to the minimum value
					finalValue = minimum ;
				}
				else
				{
					logger.log( "Using " + value + " as value for " + key ) ;
					finalValue = parsed ;						
				}
			} 
			catch (IllegalArgumentException e) 
			{
				logger.log( "Invalid " +  key + " specified, (" + e.getMessage() + ") using default " + defaultValue  ) ;
				// defaultValue is parsed outside the try, so an invalid default throws to the
				// caller.
				finalValue = DurationParser.parse( defaultValue, parser ) ;
			} 
		}
		else
		{
			logger.log( "No " + key + " specified, using default " + defaultValue ) ;
			finalValue = DurationParser.parse( defaultValue, parser ) ;
		}					
		
		return finalValue ;
	}


	
}
