package view.util;

import java.util.Locale;

/** Reads an Accept-Language header such as "fr-CA,fr;q=0.8,en;q=0.5". */
public class AcceptLanguageParser {

	private Locale preferred;

	public AcceptLanguageParser(String header) {
		double best = 0;
		String[] ranges = header == null ? new String[0] : header.split(",");
		for (int i = 0; i < ranges.length; i++) {
			String[] p = ranges[i].trim().split(";");
			double q = 1;
			for (int j = 1; j < p.length; j++)
				if (p[j].trim().startsWith("q="))
					try {
						q = Double.parseDouble(p[j].trim().substring(2));
					} catch (NumberFormatException e) {
						q = 0;
					}
			if (q > best && p[0].length() > 0 && !p[0].equals("*")) {
				best = q;
				preferred = BoolParser.getLocale(p[0]);
			}
		}
	}

	/** The range of the highest quality (the first of equal ones), or null when there is none. */
	public Locale getPreferredLocale() {
		return preferred;
	}
}
