package ji.res;

/** Loads the localization of a preferred language (set on MessageLookup by the burner). */
public interface LocalizationLoader
{
	Localization loadLocalization(String preferredLang, String confResourcePaths, boolean ignoreMissingResources) throws Exception;

	String resolveLanguage(String preferredLang, String confResourcePaths, boolean ignoreMissingResources);
}
