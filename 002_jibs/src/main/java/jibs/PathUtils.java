/*
 * normalizePath splits off a URL scheme or a drive prefix. It then rebuilds the rest from its
 * segments, keeping a leading '/' and, if asked, a trailing one.
 */
package jibs;

/**
 * Path normalisation: separators made '/', repeated separators folded, "." and ".." resolved.
 */
public class PathUtils
	{
	/**
	 * @param path a file path or URL path
	 * @param keepTrailingSeparator whether a trailing '/' stays
	 */
	public static String normalizePath(String path, boolean keepTrailingSeparator)
		{
		if (path == null)
			return null;
		String p = path.replace('\\', '/');
		String prefix = "";
		int scheme = p.indexOf(":/");
		if (scheme > 1)
			{
			int end = p.startsWith("//", scheme + 1) ? scheme + 3 : scheme + 1;
			prefix = p.substring(0, end);
			p = p.substring(end);
			}
		else if (p.length() > 1 && p.charAt(1) == ':')
			{
			prefix = p.substring(0, 2);
			p = p.substring(2);
			}
		boolean absolute = p.startsWith("/");
		boolean trailing = p.endsWith("/") && p.length() > 1;
		java.util.LinkedList parts = new java.util.LinkedList();
		String[] items = p.split("/");
		for (int i = 0; i < items.length; i++)
			{
			String s = items[i];
			if (s.length() == 0 || s.equals("."))
				continue;
			// ".." drops the segment before it. With none left, it is kept in a relative path
			// (a/../../b gives ../b) and dropped in an absolute one.
			if (s.equals("..") && !parts.isEmpty() && !"..".equals(parts.getLast()))
				parts.removeLast();
			else if (!(s.equals("..") && absolute))
				parts.add(s);
			}
		StringBuffer out = new StringBuffer(prefix);
		if (absolute)
			out.append('/');
		for (int i = 0; i < parts.size(); i++)
			{
			if (i > 0)
				out.append('/');
			out.append(parts.get(i));
			}
		if (trailing && keepTrailingSeparator && !parts.isEmpty())
			out.append('/');
		return out.toString();
		}
	}
