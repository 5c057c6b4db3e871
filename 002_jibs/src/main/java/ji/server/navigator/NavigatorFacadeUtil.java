package ji.server.navigator;

import java.util.Locale;

import jibs.StringReplacer;
import jibs.StringUtil;
import jibs.UrlParameters;
import jibs.LocaleUtil;
import jibs.ViewableTypes;
import jibs.Version;

public class NavigatorFacadeUtil 
{
	/**
	 * Set on the first successful read and never reset. It is not synchronized, so concurrent
	 * first calls may each read the version.
	 */
	private static int[] cachedVersion = null ;

	/**
	 * always throws, reporting the given plugin version and the jiserver version
	 * @param viewpluginVersion the plugin version text
	 * @throws Exception
	 */
	public static void validateVersion( String viewpluginVersion ) throws Exception
	{
		String vpVer = viewpluginVersion ;
		int[] jiserverVersion = getJiserverVersion() ;
		
		// Shows 0.0.0 when the version class cannot be read.
		String jiserverVer = "" + jiserverVersion[0] + "." + jiserverVersion[1] + "." + jiserverVersion[2] ;
		throw new Exception( "ViewonePlugin build version must match the jiserver.jar version: " +
						     "viewoneplugin.jar version=" + vpVer +", jiserver.jar version=" + jiserverVer ) ;
	}
	
	public static void validateVersion( int[] pluginVersion ) throws Exception
	{
		// Throws only when the version is not accepted; the message shows both versions.
		if( isVersionCompatible( pluginVersion ) == false )
		{
			int[] jiserverVersion = getJiserverVersion() ;
			String pluginVer = "" + pluginVersion[0] + "." + pluginVersion[1] + "." + pluginVersion[2] ;
			String jiserverVer = "" + jiserverVersion[0] + "." + jiserverVersion[1] + "." + jiserverVersion[2] ;
			
			throw new Exception( "ViewonePlugin build version must match the jiserver.jar version: " +
							     "viewoneplugin.jar version=" + pluginVer +", jiserver.jar version=" + jiserverVer ) ;
		}
	}
	
	/**
	 * compare the plugin version against the jiserver version
	 * 
	 * @param pluginVersion the plugin version as major, minor, build
	 * @return true if the plugin version is accepted
	 */ 
	private final static boolean isVersionCompatible( int pluginVersion[] )
	{
		int[] jiserverVersion = getJiserverVersion() ;
		boolean versionOkay = false ;
		
		// Example against jiserver 3.2.5: 4.0.0 passes on major, 3.3.0 on minor, 3.2.7 on all
		// three parts. 3.2.4 and 3.1.9 fail. 3.1.20000 passes through the build rule below.
		if( pluginVersion[0] > jiserverVersion[0] )
			versionOkay = true ;
		else if( ((jiserverVersion[0] <= pluginVersion[0])
				   	 &&
				   (jiserverVersion[1] <  pluginVersion[1])
				)
			   	 ||
			   ((jiserverVersion[0] <= pluginVersion[0])
		   			 && 
			   (jiserverVersion[1] <= pluginVersion[1])
			   	 &&
			   (jiserverVersion[2] <= pluginVersion[2])
				)
			)
		{
			versionOkay = true ;
		}
		else if( 
				 ( 0 == pluginVersion[0] ) && ( 0 == pluginVersion[1] ) && ( 0 == pluginVersion[2] )
		       )
		{
			// a plugin version of 0.0.0 is always accepted
			versionOkay = true ;
		}
		else if( pluginVersion[2] > 10000 )
		{
			// build numbers above 10000 are always accepted
			versionOkay = true ;
		}		
		
		return versionOkay ;
	}

	/**
	 * @return the viewable types array
	 */ 
	public static String[] getViewableTypes()
	{
		return ViewableTypes.getTypes() ;
	}

	public static String replace( String src, String search, String with )
	{
		// Matching ignores case.
		return StringReplacer.replaceIgnoreCase( src, search, with ) ;
	}
	
	public static String getParameter( String input, String inputArg )
	{
		return UrlParameters.getParameter(input, inputArg) ; 
	}

	public static String addParameter( String query, String name, String value )
	{
		return UrlParameters.addParameter( query, name, value ) ;
	}
	
	public static String addParameter( String query, String name )
	{
		return UrlParameters.addParameter( query, name ) ;
	}
	
	public static String getQueryString( String input )
	{
		return UrlParameters.getQueryString(input) ;
	}
	
	/**
	 * Declared as Object, so callers must cast to use the result as a String.
	 */
	public static Object toLowerCase( String text )
	{
		return StringUtil.toLowerCase(text) ;
	}
	
	public static boolean isRightToLeft( Locale locale )
	{
		// locale must not be null; only its language code is consulted.
		return LocaleUtil.isRightToLeft( locale.getLanguage() ) ;
	}
	
	public static String getPluginName( Locale locale )
	{
		// The locale is ignored; every locale gets the same name.
		return "ViewONE Pro HTML Viewer Plugin" ;
	}
	
	public static String getSupportedLanguage( String locale )
	{
		Locale l = LocaleUtil.toLocale( locale ) ;
		// Used when the text does not convert to a Locale.
		String lang = "en" ;

		// Locale.toString may include the country, e.g. "en_US".
		if( l != null )
			lang = l.toString() ;
		
		return lang ;
	}
	
	public static String translate( int language, String text )
	{
		// Both arguments are ignored and the same English message is always returned.
		return "There has been a problem starting the Viewer on your machine." ;
	}
	
	//-----------------------------------
	// private
	//-----------------------------------

	/**
	 * get the current version of jiserver, read from the class ji.res.jiv2
	 * which is loaded by name. The version is cached once read.
	 * 
	 * @return the version array
	 */
	private final static int[] getJiserverVersion()
	{
		// A failed read caches nothing, so the next call tries again.
		if( cachedVersion == null )
		{
			try
			{
				// Loaded by name. A missing class is caught below and yields 0.0.0.
				Class versionClass = Class.forName( "ji.res.jiv2") ;
				
				if( versionClass != null )
				{
					cachedVersion = Version.readVersions( versionClass ) ;
					return cachedVersion ;
				}
			}
			catch ( Exception e ) 
			{
				e.printStackTrace() ;
			}		
		}
		else
		{
			return cachedVersion ;
		}
		
		// version not available
		return new int[] { 0, 0, 0 } ;
	}
	
	
}
