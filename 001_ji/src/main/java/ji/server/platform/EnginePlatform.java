/*
 * Describes one native engine build: its OS name, its CPU architectures, its allowed OS version
 * range, its launch script and executable, its archive file name and its version data. The
 * constructor parses the comma-separated architecture list and the "major.minor" OS bounds once,
 * so the getters only read stored values. A bound that is not given stays -1.
 */
package ji.server.platform;

import java.util.ArrayList;
import java.util.StringTokenizer;

import view.util.StringUtil;

public class EnginePlatform
{

	private String name = null;

	private String os = null;

	/**
	 * Holds the names in the order they were given, because RedactionEngines compares them by
	 * position: index 0 first, then index 1.
	 */
	private ArrayList architectures = null;

	private int minOsMajor = -1;

	private int minOsMinor = -1;

	private int maxOsMajor = -1;

	private int maxOsMinor = -1;

	private String archiveFile = null;

	private String version = null;

	private String shortVersion = null;

	private String buildNumber = null;

	/**
	 * Relative path from redaxserver redaction directory/folder to APDFL directory/folder.
	 */
	private String resourceDir = null;
	
		private String launchScript = null;

	private String executable = null;

	private String libsDir = null;

	/**
	 * version must contain a dot: "3.1.2" gives shortVersion "3.1", but with no dot lastIndexOf
	 * returns -1 and substring throws.
	 */
	protected EnginePlatform( String name, String os, String architectures, String minOsVersion, String maxOsVersion, String launchScript, String executable, String archiveFile, String version, String buildNumber, String resourceDir, String libsDir )
	{

		this.name = name;
		this.os = os;
		this.architectures = parseArchitectures( architectures );
		parseMinOsVersion( minOsVersion );
		parseMaxOsVersion( maxOsVersion );
		this.launchScript = launchScript;
		this.executable = executable;
		this.archiveFile = archiveFile;
		this.version = version;
		shortVersion = version.substring( 0, version.lastIndexOf( "." ) );
		this.buildNumber = buildNumber;
		this.resourceDir = resourceDir;
		this.libsDir = libsDir;

	}

	/**
	 * StringTokenizer drops empty tokens, so "x86,x86_64" gives [x86, x86_64] and "x86,,sparc"
	 * gives two entries.
	 */
	private static ArrayList parseArchitectures( String architectures )
	{

		ArrayList list = new ArrayList();

		StringTokenizer tokens = new StringTokenizer( architectures, "," );

		while( tokens.hasMoreTokens() )
			list.add( tokens.nextToken() );

		return list;

	}

	public final String getName()
	{
		return name;
	}

	public final String getOs()
	{
		return os;
	}

	public final int getArchitectureCount()
	{
		if( architectures != null )
			return architectures.size();
		return 0;
	}

	/**
	 * Returns null instead of throwing when the index is past the end of the list.
	 */
	public final String getArchitecture( int index )
	{
		if( architectures != null && architectures.size() > index )
			return( String )architectures.get( index );

		return null;

	}

	/**
	 * "5.10" sets major 5 and minor 10, and "2" sets only major 2 and leaves minor at -1. When
	 * StringUtil.isEmptyString reports the text empty, both stay -1. A part that is not a number
	 * throws NumberFormatException out of the constructor.
	 */
	private final void parseMinOsVersion( String osVersion )
	{

		if( !StringUtil.isEmptyString( osVersion ) )
		{
			int idx = osVersion.indexOf( "." );
			if( idx == -1 )
				idx = osVersion.length();

			minOsMajor = Integer.parseInt( osVersion.substring( 0, idx ) );
			if( idx < osVersion.length() )
				minOsMinor = Integer.parseInt( osVersion.substring( idx + 1 ) );
		}
	}

	private final void parseMaxOsVersion( String osVersion )
	{

		if( !StringUtil.isEmptyString( osVersion ) )
		{
			int idx = osVersion.indexOf( "." );
			if( idx == -1 )
				idx = osVersion.length();

			maxOsMajor = Integer.parseInt( osVersion.substring( 0, idx ) );
			if( idx < osVersion.length() )
				maxOsMinor = Integer.parseInt( osVersion.substring( idx + 1 ) );
		}
	}

	public final int getMinOsMajor()
	{
		return minOsMajor;
	}

	public final int getMinOsMinor()
	{
		return minOsMinor;
	}

	public final int getMaxOsMajor()
	{
		return maxOsMajor;
	}

	public final int getMaxOsMinor()
	{
		return maxOsMinor;
	}

	public final String getLaunchScript()
	{
		return launchScript;
	}

	public final String getExecutable()
	{
		return executable;
	}

	public String getArchiveFile()
	{
		return archiveFile;
	}

	public boolean isZip()
	{

		return archiveFile.endsWith( ".zip" );

	}

	/**
	 * Accepts ".tar" either as the last extension or as the one before it. For
	 * "linux26-x86-redax.tar.gz", lastIdx points at ".gz", firstIdx points at ".tar", and the text
	 * between them is ".tar", so the result is true.
	 */
	public boolean isTar()
	{

		if( archiveFile.endsWith( ".tar" ) )
			return true;

		int lastIdx = archiveFile.lastIndexOf( "." );
		if( lastIdx == -1 )
			return false;

		int firstIdx = archiveFile.lastIndexOf( ".", lastIdx - 1 );
		if( firstIdx == -1 )
			return false;

		String tarString = archiveFile.substring( firstIdx, lastIdx );

		return tarString.equals( ".tar" );

	}

	public boolean isGzip()
	{

		return archiveFile.endsWith( ".gz" );

	}

	public String getBuildNumber()
	{
		return buildNumber;
	}

	public String getVersion()
	{
		return version;
	}

	public String getResourceDir()
	{
		return resourceDir;
	}

	/**
	 * Unset bounds print as "-1.-1".
	 */
	@Override
	public final String toString()
	{
		StringBuffer buf = new StringBuffer( name + ": " );
		buf.append( os + ", " );
		buf.append( architectures.toString() + ", " );
		buf.append( minOsMajor + "." + minOsMinor + ", " );
		buf.append( maxOsMajor + "." + maxOsMinor + ": " );
		buf.append( archiveFile + ", " );
		buf.append( version + ", " );
		buf.append( shortVersion + ", " );
		buf.append( buildNumber + ", " );
		buf.append( resourceDir + ", " );
		buf.append( launchScript + ", " );
		buf.append( executable );

		return buf.toString();

	}

}
