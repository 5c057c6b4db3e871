/*
 * Picks the native engine build for the running machine. A static table of string records becomes
 * EnginePlatform objects keyed by id. findPlatform narrows them by OS name, then by CPU
 * architecture one list position at a time, then by the allowed OS version range. It returns the
 * first platform that is left, or null. The OS name, architecture and version all come from
 * PlatformUtil for the given osName.
 */
package ji.server.platform;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import ji.logging.jiLogger;
import view.util.PlatformUtil;

import startji.logging.jiLogManager;

public class RedactionEngines {

	/**
	 * Each row needs 13 columns: the static block reads indexes 0 to 4 and 6 to 12. Each version
	 * needs a dot and each OS bound must be numeric, or EnginePlatform's constructor throws while
	 * the class is being initialized.
	 */
	private final static String[][] platformTable = {

	/** name, os, architecture, min OS, max OS, (unused), launch-script name, executable name, compressed archive name, version, build number, Resource, Libs **/
	{ "win32-x86", "win32", "x86,x86_64", "", "", "win32", "redaxserver.bat", "redaxserverapp.exe", "win32-x86-redax.zip", "3.1.2", "31", "APDFL9.1.0\\Resource", "APDFL9.1.0" }, { "sunos10-sparc", "sunos", "sparc", "5.10", "", "sunos", "redaxserver", "redaxserverapp", "sunos-sparc-redax.tar.gz", "3.1.2", "31", "APDFL9.1.0/Resource", "APDFL9.1.0/Libs" }, { "linux24-x86", "linux", "x86,x86_64", "2.4", "2.4", "linux", "redaxserver", "redaxserverapp", "linux24-x86-redax.tar.gz", "3.1.2", "31", "APDFL9.1.0/Resource", "APDFL9.1.0/Libs" }, { "linux26-x86", "linux", "x86,x86_64", "2.6", "", "linux", "redaxserver", "redaxserverapp", "linux26-x86-redax.tar.gz", "3.1.2", "31", "APDFL9.1.0/Resource", "APDFL9.1.0/Libs" }, { "linux26-x86_64", "linux", "x86_64", "2.6", "", "linux", "redaxserver", "redaxserverapp", "linux26-x86_64-redax.tar.gz", "3.1.2", "31", "APDFL9.1.0/Resource", "APDFL9.1.0/Libs" }, { "aix-powerpc", "aix", "powerpc", "", "", "aix", "redaxserver", "redaxserverapp", "aix-redax.tar.gz", "3.1.2", "31", "APDFL9.1.0/Resource", "APDFL9.1.0/Libs" },

	};

	/**
	 * Hashtable enumeration order is unspecified, so when more than one platform passes every
	 * check, the one returned does not follow table order.
	 */
	private static Hashtable platformsById = new Hashtable();
	static
	{
		for( int i = 0; i < platformTable.length; i++ )
		{
			String[] rec = platformTable[i];
			String id = rec[0];
			EnginePlatform p = new EnginePlatform( id, rec[1], rec[2], rec[3], rec[4], rec[6], rec[7], rec[8], rec[9], rec[10], rec[11], rec[12] );
			platformsById.put( id, p );
		}
	}

	public static final EnginePlatform findPlatform( String osName, jiLogger logger )
	{

	    try
		{
			EnginePlatform platform = null;

			// Copies the platforms into a new list so that filtering can remove entries without
			// changing the shared map.
			ArrayList platforms = new ArrayList();
			Enumeration en = platformsById.elements();
			while( en.hasMoreElements() )
				platforms.add( en.nextElement() );

			String os = PlatformUtil.getOsName( osName );

			// first, look for specific platform matching the VM's OS.
			// Result is list of one or more platforms that apply.

			for( int i = platforms.size() - 1; i >= 0; i-- )
			{

				if( !( ( EnginePlatform )platforms.get( i ) ).getOs().equals( os ) )
					platforms.remove( i );

			}

			// When exactly one platform matches the OS, it is returned at once and the
			// architecture and version checks are skipped.
			if( platforms.size() == 0 )
			{
				if( logger != null )
					logger.log( "Could not find any possible Redaction Engines for OS: " + os );
				return null;
			}
			else if( platforms.size() == 1 )
			{
				platform = ( EnginePlatform )platforms.get( 0 );
				if( logger != null )
					logger.log( "Found Redaction Engine for OS " + os + ": " + platform.getName() );
				return platform;
			}

			if( logger != null )
				logger.log( "Number of possible Redaction Engines for OS " + os + ": " + platforms.size() );



			// Next, start trying to find one that works best with the VM's architecture.
			// Result is list of one or more platforms that apply.

			String architecture = PlatformUtil.getArchitecture(osName, logger);


			ArrayList platformsForArch = null;
			// Each pass checks one architecture position. Pass 0 compares each candidate's first
			// listed architecture, and pass 1 compares the second entry of those that list two.
			// The loop ends when platformsWithArchitectureIndex returns null. Example: on linux
			// with "x86_64", pass 0 keeps only linux26-x86_64, because both x86 builds list x86_64
			// second. If that build fails the version check, pass 1 tries linux24-x86 and
			// linux26-x86.
			for( int mainMatchIdx = 0; ( platformsForArch = platformsWithArchitectureIndex( platforms, mainMatchIdx ) ) != null; mainMatchIdx++ )
			{

				if( logger != null )
					logger.log( "Architecture Check Index " + mainMatchIdx + " has found " + platformsForArch.size() + " possible platforms" );

				for( int i = platformsForArch.size() - 1; i >= 0; i-- )
				{
					if( !( ( EnginePlatform )platformsForArch.get( i ) ).getArchitecture( mainMatchIdx ).equals( architecture ) )
						platformsForArch.remove( i );
				}

				if( logger != null )
					logger.log( "Architecture Check Index " + mainMatchIdx + " has reduced the found platforms to " + platformsForArch.size() );

				if( platformsForArch.size() > 0 )
				{

					// Now we start checking the actual OS version against allowed ranges.

					for( int i = platformsForArch.size() - 1; i >= 0; i-- )
					{

						// When no platform passes the version check, the search goes on to the
						// next architecture position instead of returning.
						if( !matchesOsVersion( ( EnginePlatform )platformsForArch.get( i ), osName ) )
							platformsForArch.remove( i );

					}

					// Check the final list and return the first platform left in it.

					if( platformsForArch.size() > 0 )
					{

						if( platformsForArch.size() > 1 )
						{
							if( logger != null )
								logger.log( "After OS Version Check, the number of possible Redaction Engines is " + platformsForArch.size() + " - using first in list." );
						}
						EnginePlatform ret = ( EnginePlatform )platformsForArch.get( 0 );

						if( logger != null )
							logger.log( "Redaction Engine to be used is " + ret.getName() );

						return ret;

					}
					else
					{
						if( logger != null )
							logger.log( "No possible Redaction Engines for architecture index " + mainMatchIdx );
					}
				}

			}
		} // try
		catch( Exception e )
		{
			// Any exception ends the search. It is logged, or it is passed to jiLogManager
			// together with osName when there is no logger, and then null is returned.
			if( logger != null )
				logger.log( "Could not install Redaction Engine: ", e );
			else
				jiLogManager.handleException(osName, e);
		} // catch

		if( logger != null )
			logger.log( "Could not find a Redaction Engine" );

		return null;

	}

	/**
	 * Returns the platforms that list more than archIdx architectures, or null instead of an empty
	 * list when none do, and that null stops findPlatform's loop. It walks backwards, so the
	 * result is in reverse input order, which changes which platform counts as first.
	 */
	private static ArrayList platformsWithArchitectureIndex( ArrayList platforms, int archIdx )
	{

		ArrayList ret = null;

		for( int i = platforms.size() - 1; i >= 0; i-- )
		{

			EnginePlatform platform = ( EnginePlatform )platforms.get( i );

			if( platform.getArchitectureCount() > archIdx )
			{

				if( ret == null )
					ret = new ArrayList();
				ret.add( platform );

			}

		}

		return ret;

	}

	private static final boolean matchesOsVersion( EnginePlatform platform, String osName )
	{

		String osVersion = PlatformUtil.getOsVersion( osName );

		if( PlatformUtil.isAtLeast( osVersion, platform.getMinOsMajor(), platform.getMinOsMinor() ) && PlatformUtil.isAtMost( osVersion, platform.getMaxOsMajor(), platform.getMaxOsMinor() ) )
			return true;

		return false;

	}

}
