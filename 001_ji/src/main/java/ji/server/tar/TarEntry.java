/*
 * Holds the name, link target, type flag and data size parsed from one tar header; it reads no
 * data itself.
 */
package ji.server.tar;

/** One entry (header) of a tar archive. */
public class TarEntry
{
	private final String name;
	private final String linkName;
	private final char type;
	private final long size;

	public TarEntry(String name, String linkName, char type, long size)
	{
		this.name = name;
		this.linkName = linkName;
		this.type = type;
		this.size = size;
	}

	public String getName()
	{
		return name;
	}

	public String getLinkName()
	{
		return linkName;
	}

	public long getSize()
	{
		return size;
	}

	/**
	 * A trailing slash also counts, for archives that mark directories only in the name.
	 */
	public boolean isDirectory()
	{
		return type == '5' || name.endsWith("/");
	}

	public boolean isSymbolicLink()
	{
		return type == '2';
	}
}
