/*
 * Works out the language code for a request and stores it as a request attribute, so later calls
 * during the same request return it without reading headers again. A non-empty X-Client-Language
 * header takes priority; otherwise the preferred locale parsed from Accept-Language supplies its
 * language code, and "en" is used if still nothing is found. Trace messages are written only when
 * a logger is passed and the trace check passes.
 */
package ji.server.util;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import ji.logging.jiLogger;
import view.util.AcceptLanguageParser;
import view.util.StringUtil;
import startji.logging.jiLogManager;

/**
 * Utility for resolving user preferred language. The result is cached as a
 * request attribute.
 */
public class LanguageResolver 
{
    public static String resolveLanguage(
        HttpServletRequest request, 
        jiLogger logger)
    {   
        // A cached value is returned at once, so header changes or trace settings have no effect
        // for the rest of this request.
        String preferredLanguage = (String) request.getAttribute( "viewone_lang" );

        if ( preferredLanguage == null )
        {
            // first determine if client has supplied language
            preferredLanguage = request.getHeader( "X-Client-Language" );
            if ( StringUtil.isEmptyString(preferredLanguage) )
            {
            	// check header from web browser
                AcceptLanguageParser parser= new AcceptLanguageParser( 
                    request.getHeader( "Accept-Language" ));
                
            	// Only the language part of the locale is kept, e.g. "fr" for fr-CA; the region is
            	// dropped.
            	Locale locale = parser.getPreferredLocale();
            	if (locale != null)
            	    preferredLanguage = locale.getLanguage();
            	
            	if ( logger != null && preferredLanguage != null && jiLogManager.isTrace( 24 ))
                    logger.log( "Client language header Accept-Language: " + preferredLanguage );            	
            }
            else if ( logger != null && jiLogManager.isTrace( 24 ) )
            {
                logger.log( "Client language header X-Client-Language: " + preferredLanguage );
            }
                
            // client has not supplied language, use default
            if ( preferredLanguage == null )
            {
                preferredLanguage = "en";
                if ( logger != null && jiLogManager.isTrace( 24 ) )
                    logger.log( "Client has not supplied language header, using default: "  + preferredLanguage );
            }
            // The default is cached too, so the header checks run at most once per request.
            request.setAttribute("viewone_lang", preferredLanguage );
        }
    
        return preferredLanguage;
    }    
}
