/*
 * Turns a string into a URL. A string starting with daejaservlet gets the internal protocol
 * Handler, and any other string goes through the standard URL constructor. A string that still
 * fails is tried as a path under the context path of a ServletBurnContext. The result is null when
 * no form works.
 */
package ji.server.control;

import java.net.MalformedURLException;
import java.net.URL;

import ji.server.burner.BurnMarker;
import ji.server.burner.ServletBurnContext;
import ji.server.protocol.daejaservlet.Handler;

/**
 * Builds URLs, including ones for the internal servlet protocol.
 */
public class UrlFactory
{
    public static final URL toUrl(String url)
    {
        // Without a context, no relative fallback is tried.
        return toUrl(null,
                     url);
    }

    public static final URL toUrl(BurnMarker context,
                                  String url)
    {
        URL resourceUrl = null;
        try
        {
            if (url.startsWith("daejaservlet"))
            {
                // Passing a Handler lets java.net.URL accept a scheme the JVM has no built-in
                // handler for.
                resourceUrl = new URL(null,
                                      url,
                                      new Handler());
            }
            if (resourceUrl == null)
            {
                resourceUrl = new URL(url);
            }
        }
        catch (MalformedURLException urlExc)
        {
            // maybe it's just a relative URL (file path)?
            if (context instanceof ServletBurnContext && url != null)
            {
                ServletBurnContext sctx = (ServletBurnContext)context;
                try
                {
                    resourceUrl = new URL("http://localhost" + sctx.getContextPath() + "/" + url);
                }
                catch (MalformedURLException sanityExc)
                {
                    // the URL stays null
                }
            }
        }
        return resourceUrl;
    }
}
