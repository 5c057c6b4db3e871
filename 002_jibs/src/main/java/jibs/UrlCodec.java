package jibs;

import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * url encoding helpers and a jar version check
 *
 */
public class UrlCodec 
{
	
	/**
	 * url encode a querystring
	 * 
	 * @param input
	 *            the un-encoded query string without any leading '?'
	 * @return the encoded string minus the leading '?''
	 */
	public static final String urlEncode(String input) 
	{
		// The single-argument form encodes with the platform default charset; spaces become '+'.
		return URLEncoder.encode(input);
	}

	/**
	 * decode the querystring from the browser URL
	 * 
	 * @param coded
	 *            the input querystring e.g.
	 *            'fn=jibrary%2Cmainview&filter=LW63GAC'
	 * @return the decoded uncoded e.g.
	 *         'fn=jibrary,mainview&filter=LW63GAC'
	 */
	public static final String urlDecode(String coded) 
	{
		// ensure pluses are encoded first with %2B
		String result = StringReplacer.replaceIgnoreCase(coded, "+", "%2B");
		// Pluses were turned into %2B first, so they decode back to '+' rather than to spaces:
		// "a+b" stays "a+b".
		result = URLDecoder.decode(result);
		return result;
	}

	/**
	 * decode the path of a file URL into a local path; a '+' stays a '+'
	 */
	public static final String decodePath(String path)
	{
		return urlDecode(path);
	}

	/**
	 * check the version of the partner jar against the version read from
	 * ji.res.jiv2
	 */
	public static final void checkJarVersion( String partnerJar, String jarname ) 
												throws Exception 
	{
		int[] currentSpaceVersion = null;
		int thisBuild = -1;
		int[] partnerJarVersion = null;

		// attempt to obtain the current viewspace build version, if any
		try 
		{
			// Any failure to read the own version skips the check without error.
			Class viewspace = Class.forName( "ji.res.jiv2" ) ;
			currentSpaceVersion = Version.readVersions( viewspace ) ;
			thisBuild = currentSpaceVersion[2] ;				
		} 
		catch (Exception viewEx) 
		{
			// no version available, skip the check
			return;
		}

		// skip the check for a 0.0.0 version
		if ((currentSpaceVersion[0] == 0) && (currentSpaceVersion[1] == 0)
				&& (currentSpaceVersion[2] == 0)) 
		{
			// A 0.0.0 own version disables the check.
			return;
		}

		// obtain the version of the partner jar
		try 
		{
			Class partnerJarClass = Class.forName( partnerJar ) ;
			partnerJarVersion = Version.readVersions( partnerJarClass);
		} 
		catch (Exception e) 
		{
			// Failure to load the partner class is reported as the jar missing from the class
			// path.
			throw new Exception( "Cannot find jar " + jarname + " on the class path") ;
		}

		// an odd build number is raised to the next even one before comparing
		if ((thisBuild % 2) == 1) 
		{
			thisBuild++;
		}

		// if the versions differ, throw an exception back to the calling code
		if ((currentSpaceVersion[0] != partnerJarVersion[0])
				|| (currentSpaceVersion[1] != partnerJarVersion[1])
				|| (thisBuild != partnerJarVersion[2])) 
		{
			// The expected version in the message shows the own build before rounding, e.g. 7.
			String currentVersion = "" + currentSpaceVersion[0] + "." + currentSpaceVersion[1] + "." + currentSpaceVersion[2];
			if ( thisBuild!= currentSpaceVersion[2]) 
			{	
				// When the build was rounded up, the partner build shown is lowered by one, so
				// partner 9 against own 7 appears as 8.
				partnerJarVersion[2]--;
			}
			
			String partnerJarVersionString = "" + partnerJarVersion[0] + "." + partnerJarVersion[1] + "." + partnerJarVersion[2] ;
			throw new Exception( "Wrong version of " + jarname + " (" + partnerJarVersionString + "). " +
					             "The version should be " + currentVersion + "." ) ;
		}
	}
	
}
