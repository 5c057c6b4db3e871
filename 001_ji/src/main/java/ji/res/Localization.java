package ji.res;

/**
 * The language the numbered messages of a request are looked up in, as resolved by
 * LocalizationFactory.
 */
public class Localization
{
	/** The resolved language code, e.g. "fr" or "pt_BR". */
	public final String language;

	public Localization(String language)
	{
		this.language = language;
	}
}
