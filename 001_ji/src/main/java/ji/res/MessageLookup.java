package ji.res;

import java.util.HashSet;

/**
 * Numbered messages. Their texts sit in bundles this build neither holds nor decodes, so a
 * lookup answers with the message number and its arguments: "#1695: 4.0.1, 4.0.66".
 * Where a language is given it is resolved through the installed provider or loader (or
 * LocalizationFactory), falling back to the default language.
 */
public class MessageLookup
{
	private static LocalizationProvider provider;
	private static LocalizationLoader loader;
	private static final HashSet loaded = new HashSet();

	public static void setLocalizationProvider(LocalizationProvider p)
	{
		provider = p;
	}

	public static void setLoader(LocalizationLoader l)
	{
		loader = l;
	}

	/** The localization of a language, with fallback to the default one. */
	static Localization localize(Object language, Object logName)
	{
		String lang = language == null ? null : language.toString();
		String log = logName == null ? null : logName.toString();
		Localization loc = null;
		try {
			if (provider != null) {
				loc = provider.getLocalization(log, lang, true);
			} else if (loader != null) {
				loc = loader.loadLocalization(lang, null, true);
			}
		} catch (Exception e) {
			loc = null;
		}
		return loc != null ? loc : LocalizationFactory.getLocalization(log, lang, true);
	}

	/** The answer for a message in a localization; null where there is no localization. */
	public static String lookup(int id, Object logName, Localization loc, Object[] args)
	{
		if (loc == null) {
			return null;
		}
		StringBuffer b = new StringBuffer("#").append(id);
		for (int i = 0; args != null && i < args.length; i++) {
			b.append(i == 0 ? ": " : ", ").append(args[i]);
		}
		return b.toString();
	}

	public static String lookup(int id, String logName, Localization loc)
	{
		return lookup(id, logName, loc, null);
	}

	public static String format(int id, Object logName, Object[] args)
	{
		return lookup(id, logName, new Localization(LocalizationFactory.DEFAULT_LANGUAGE), args);
	}

	public static String lookup(int id, String logName)
	{
		return format(id, logName, null);
	}

	public static String get(int id, String logName)
	{
		return format(id, logName, null);
	}

	public static String get(int id, String logName, Object[] args)
	{
		return format(id, logName, args);
	}

	public static String get(int[] ids, String logName)
	{
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < ids.length; i++) {
			b.append(i == 0 ? "" : " ").append(get(ids[i], logName));
		}
		return b.toString();
	}

	public static String getString(int id, String logName)
	{
		return format(id, logName, null);
	}

	public static String getMessage(int id, Object logName)
	{
		return format(id, logName, null);
	}

	public static String getMessage(int id, String logName, Object[] args)
	{
		return format(id, logName, args);
	}

	public static String formatMessage(int id, Object logName, Object[] args)
	{
		return format(id, logName, args);
	}

	public static String getMessage(int id, Object language, Object logName)
	{
		return lookup(id, logName, localize(language, logName), null);
	}

	public static String getMessage(int id, String[] args, Object language, Object logName)
	{
		return lookup(id, logName, localize(language, logName), args);
	}

	public static String getMessage(int id, String[] args, boolean isString, String language, String logName)
	{
		return getMessage(id, args, language, logName);
	}

	public static String getMessage(int id, int[] args, String language, String logName)
	{
		Object[] a = null;
		if (args != null) {
			a = new Object[args.length];
			for (int i = 0; i < args.length; i++) {
				a[i] = Integer.valueOf(args[i]);
			}
		}
		return lookup(id, logName, localize(language, logName), a);
	}

	/** Registers the messages of a request (key: its log source); false if already registered. */
	public static boolean load(Object serverUrl, Object key)
	{
		synchronized (loaded) {
			return loaded.add(key);
		}
	}

	public static void unload(Object key)
	{
		synchronized (loaded) {
			loaded.remove(key);
		}
	}
}
