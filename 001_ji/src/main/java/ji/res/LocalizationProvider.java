package ji.res;

/** Gives the localization of a language for a log name (set on MessageLookup by the streamer servlets). */
public interface LocalizationProvider
{
	Localization getLocalization(String logName, String language, boolean display) throws Exception;

	String getString(String logName, String language, boolean display);
}
