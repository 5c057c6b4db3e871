package jibs;

/**
 * Which resources an embedded jar provides, by pattern: a pattern ending in '*' matches every resource
 * whose path starts with the rest, any other pattern matches the one class or resource it names. The
 * status records where the covered resources were found: 0 not yet located, 1 server jar, 2 extracted
 * jar, 3 parent class loader.
 */
public class EmbeddedJarRule
	{
	private final String name;
	private final String[] jarFiles;
	private final String[] patterns;
	private final String[] excludes;
	private int status;

	public EmbeddedJarRule(String name, String[] jarFiles, String[] patterns, String[] excludes, int status)
		{
		this.name = name;
		this.jarFiles = jarFiles;
		this.patterns = patterns;
		this.excludes = excludes;
		this.status = status;
		}

	public String getName()
		{
		return name;
		}

	public synchronized int getStatus()
		{
		return status;
		}

	public synchronized void setStatus(int status)
		{
		this.status = status;
		}

	/** the jars of a rule are extracted from the server jar on demand */
	public boolean isExtractable()
		{
		return jarFiles != null && jarFiles.length > 0;
		}

	public int getJarCount()
		{
		return jarFiles == null ? 0 : jarFiles.length;
		}

	public String getJarName(int index)
		{
		return jarFiles[index];
		}

	/**
	 * @param resource a class name (dotted) or a resource path
	 */
	public boolean matches(String resource)
		{
		String path = resource.endsWith(".class") ? resource.substring(0, resource.length() - 6) : resource;
		String raw = path;
		if (path.indexOf('/') < 0)
			path = path.replace('.', '/');
		return (matchesAny(patterns, path) || matchesAny(patterns, raw)) && !matchesAny(excludes, path) && !matchesAny(excludes, raw);
		}

	private static boolean matchesAny(String[] list, String path)
		{
		if (list == null)
			return false;
		for (int i = 0; i < list.length; i++)
			{
			String p = list[i];
			if (p.endsWith("*") ? path.startsWith(p.substring(0, p.length() - 1)) : path.equals(p))
				return true;
			}
		return false;
		}
	}
