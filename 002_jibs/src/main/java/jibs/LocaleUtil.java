package jibs;

import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;

/*
 * Utility class for dealing with Locale translations and conversions.
 */
public class LocaleUtil
{
  private static HashMap localeMap;
  private static volatile boolean localesReady;

  private static synchronized void initLocales()
  {
    if(localeMap == null)
    {
      localeMap = new HashMap();
      addLocale("ar",           "ar",    "");      // Arabic
      addLocale("bg",           "bg",    "");      // Bulgarian
      addLocale("ca",           "ca",    "");      // Catalan
      addLocale("hr",           "hr",    "");      // Croatian
      addLocale("cs",           "cs",    "");      // Czech
      addLocale("da",           "da",    "");      // Danish
      addLocale("de",           "de",    "");      // German
      addLocale("en",           "en",    "");      // English
      addLocale("es",           "es",    "");      // Spanish
      addLocale("fi",           "fi",    "");      // Finnish
      addLocale("fr",           "fr",    "");      // French
      addLocale("he,iw",        "he",    "");      // Hebrew
      addLocale("hu",           "hu",    "");      // Hungarian
      addLocale("it",           "it",    "");      // Italian
      addLocale("ja",           "ja",    "");      // Japanese
      addLocale("ko",           "ko",    "");      // Korean
      addLocale("nl",           "nl",    "");      // Dutch
      addLocale("no",           "no",    "");      // Norwegian
      addLocale("pl",           "pl",    "");      // Polish
      addLocale("pt",           "pt",    "");      // Portuguese
      addLocale("pt_br",        "pt",    "br");    // Portuguese (Brazil)
      addLocale("ro",           "ro",    "");      // Romanian
      addLocale("ru",           "ru",    "");      // Russian
      addLocale("sk",           "sk",    "");      // Slovakian
      addLocale("sv",           "sv",    "");      // Swedish
      addLocale("th",           "th",    "");      // Thai
      addLocale("tr",           "tr",    "tr");    // Turkish
      addLocale("zh_cn,zh",     "zh",    "cn");    // Simplified Chinese
      addLocale("zh_tw",        "zh",    "tw");    // Traditional Chinese
      localesReady = true;
    }  
  }
  
  private static void addLocale(String language, String java, String country)
  {
    Locale locale = new Locale(java, country);
    StringTokenizer tok = new StringTokenizer(language, ",");
    while(tok.hasMoreTokens())
      localeMap.put(tok.nextToken(), locale);
  }
  
  public static final Locale toLocale(String language)
  {
    if(!localesReady)
      initLocales();
    
    /*
     * The first token is always the language,
     * the next (if present) is a country specific
     * code.
     * 
     * Progressively longer prefixes are matched and the
     * longest prefix found in the map is returned.
     */
    StringTokenizer tok = new StringTokenizer(language, "_-");
    Locale locale = null;
    Locale locale2 = null;
    String str = null;
    while(tok.hasMoreTokens())
    {
      if(str == null)
        str = tok.nextToken();
      else
        str = str+"_"+tok.nextToken();

      Locale l2 = (Locale)localeMap.get(str);
      if(l2 == null)
        break;
      locale = l2;
    }
    return locale;
  }
  
  /*
   * Test if the specified language will be displayed right to left
   */
  public static boolean isRightToLeft(String language)
  {
    if("iw".equals(language) || "he".equals(language) || // hebrew
       "ar".equals(language) ||                          // arabic
       "fa".equals(language) ||                          // farsi
       "ur".equals(language))                            // urdu
      return true;
    return false;
  }
}
