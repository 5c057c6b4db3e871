package view.util;

import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class PageListParser {

	/** "1,3,5-7" gives {1,3,5,6,7}; null (no list asked for) gives null; anything not a number throws NumberFormatException. */
	public static Set parse(String pages) {
		if (pages == null)
			return null;
		Set result = new TreeSet();
		for (StringTokenizer st = new StringTokenizer(pages, ","); st.hasMoreTokens();) {
			String t = st.nextToken().trim();
			int dash = t.indexOf('-', 1);
			int from = Integer.parseInt(dash == -1 ? t : t.substring(0, dash).trim());
			int to = dash == -1 ? from : Integer.parseInt(t.substring(dash + 1).trim());
			for (int p = from; p <= to; p++)
				result.add(new Integer(p));
		}
		return result;
	}
}
