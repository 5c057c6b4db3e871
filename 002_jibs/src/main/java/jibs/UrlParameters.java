package jibs;

/**
 * Query string helpers: read a parameter, append one, and cut the query out of a URL.
 */
public class UrlParameters
	{
	/**
	 * @param input a URL or a query string
	 * @param name the parameter name (compared without case)
	 * @return the decoded value, "" for a parameter with no value, or null when absent
	 */
	public static String getParameter(String input, String name)
		{
		if (input == null || name == null)
			return null;
		String query = getQueryString(input);
		String[] pairs = query.split("&");
		for (int i = 0; i < pairs.length; i++)
			{
			int eq = pairs[i].indexOf('=');
			String key = eq < 0 ? pairs[i] : pairs[i].substring(0, eq);
			if (key.equalsIgnoreCase(name))
				return eq < 0 ? "" : UrlCodec.urlDecode(pairs[i].substring(eq + 1));
			}
		return null;
		}

	/** appends name=value, the value encoded */
	public static String addParameter(String query, String name, String value)
		{
		return addParameter(query, name + "=" + UrlCodec.urlEncode(value == null ? "" : value));
		}

	/** appends a parameter (or an already encoded name=value pair) */
	public static String addParameter(String query, String name)
		{
		if (query == null || query.length() == 0)
			return name;
		if (query.endsWith("&") || query.endsWith("?"))
			return query + name;
		return query + "&" + name;
		}

	/** @return what follows the first '?' of a URL, or the input itself if it has none */
	public static String getQueryString(String input)
		{
		if (input == null)
			return null;
		int q = input.indexOf('?');
		return q < 0 ? input : input.substring(q + 1);
		}
	}
