package ji.res;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

/**
 * Resolves a requested language: a single code ("fr", "pt-BR", "pt_BR") or an Accept-Language
 * list ("fr-CA,fr;q=0.9,en;q=0.8"). Candidates are tried by falling quality (q=0 and "*" are
 * skipped); each is tried with its country, then as language alone. A language must be an
 * ISO 639 code and a country an ISO 3166 code. When no candidate fits, the default "en" is
 * used if falling back is allowed, else there is none (null).
 */
public class LocalizationFactory
{
	public static final String DEFAULT_LANGUAGE = "en";

	private static final HashSet languages = new HashSet(Arrays.asList(Locale.getISOLanguages()));
	private static final HashSet countries = new HashSet(Arrays.asList(Locale.getISOCountries()));

	public static String resolveLanguage(String preferred, String confResourcePaths, boolean fallback)
	{
		ArrayList tags = new ArrayList();
		ArrayList qualities = new ArrayList();
		String[] items = preferred == null ? new String[0] : preferred.split(",");
		for (int i = 0; i < items.length; i++) {
			String[] parts = items[i].split(";");
			String tag = parts[0].trim();
			double q = 1;
			for (int j = 1; j < parts.length; j++) {
				String p = parts[j].trim();
				if (p.startsWith("q=")) {
					try {
						q = Double.parseDouble(p.substring(2));
					} catch (NumberFormatException e) {
						q = 0;
					}
				}
			}
			if (tag.length() == 0 || "*".equals(tag) || q <= 0) {
				continue;
			}
			int at = 0;
			while (at < qualities.size() && ((Double) qualities.get(at)).doubleValue() >= q) {
				at++;
			}
			tags.add(at, tag);
			qualities.add(at, Double.valueOf(q));
		}
		for (int i = 0; i < tags.size(); i++) {
			String[] sub = ((String) tags.get(i)).replace('-', '_').split("_");
			String lang = sub[0].toLowerCase(Locale.ENGLISH);
			if (!languages.contains(lang)) {
				continue;
			}
			String country = sub.length > 1 ? sub[1].toUpperCase(Locale.ENGLISH) : null;
			return country != null && countries.contains(country) ? lang + "_" + country : lang;
		}
		return fallback ? DEFAULT_LANGUAGE : null;
	}

	public static Localization loadLocalization(String preferred, String confResourcePaths, boolean fallback)
	{
		String lang = resolveLanguage(preferred, confResourcePaths, fallback);
		return lang == null ? null : new Localization(lang);
	}

	public static Localization getLocalization(String logName, String language, boolean fallback)
	{
		return loadLocalization(language, null, fallback);
	}

	public static String getString(String logName, String language, boolean fallback)
	{
		return resolveLanguage(language, null, fallback);
	}

	/** The localization of a language=... request; null if the language is not known. */
	public static Localization load(Object logName, String language, boolean fallback)
	{
		return loadLocalization(language, null, fallback);
	}
}
