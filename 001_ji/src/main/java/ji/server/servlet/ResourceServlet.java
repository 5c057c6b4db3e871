/*
 * Base for servlets that serve packaged resources. init reads a "mode" parameter and, only in
 * development mode, an external resourceLocation folder; it then derives the path of the build
 * timestamp file and creates a URL rewriter from the servlet's properties. The timestamp read from
 * that file is cached in a static field and reported as the last-modified time of every request.
 * Development mode always reports -1, which HttpServlet treats as unknown. Helpers build the
 * request URL as seen from outside and a normalized request path, and include other resources;
 * subclasses supply the license name.
 */
package ji.server.servlet;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.server.util.UrlRewriter;
import app.streamer.servlet.BaseServlet;
import view.util.PathUtil;
import view.util.QueryUtil;

import startji.logging.jiLogManager;

public abstract class ResourceServlet extends BaseServlet
{
    private static final long serialVersionUID = -8551942356904341447L;

    /**
     * Set from the "mode" init parameter; any value other than "development", compared ignoring
     * case, leaves it false.
     */
    protected boolean developmentMode = false;
    /**
     * An absolute folder in development mode when one is configured; otherwise the class-path
     * prefix "ji/server/resources".
     */
    protected String resourceLocation = null;

    /**
     * Static, so every instance and subclass in the class loader shares it, and the last servlet
     * to run init sets it.
     */
    private static String buildFilePath;
    /**
     * -1 means not read yet or unreadable; a value once read is cached for all instances.
     */
    private static long buildTimestamp = -1;

    private UrlRewriter urlRewriter;
    
    @Override
    protected abstract String getServerLicenseName();

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        String mode = config.getInitParameter("mode");
        if (mode != null)
        {
            this.developmentMode = "development".equalsIgnoreCase(mode);
        }
        // Only development mode may point at an external resource directory
        if (developmentMode)
        {
            resourceLocation = config.getInitParameter("resourceLocation");
            if (resourceLocation != null)
            {
                // PathUtil.resolvePath turns the configured value into a file path; a missing
                // target or one that is not a folder fails init with ServletException.
                File d = new File(PathUtil.resolvePath(resourceLocation, false));
                if (!d.exists() || !d.isDirectory())
                {
                    throw new ServletException("resourceLocation " + resourceLocation + " does not exist");
                }
                resourceLocation = d.getAbsolutePath();
            }
        }
        if (resourceLocation == null)
        {
            resourceLocation = "ji/server/resources";
        }

        buildFilePath = resourceLocation + "/" + "build.v1";
        
        // The rewriter may be null, and getRequestUrl allows for that.
        urlRewriter = UrlRewriter.create(logName, getProperties());
    }

    @Override
    protected void doOptions(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException 
    {
        applyCorsHeaders(req, resp, true);
    }
    
    protected void includeResource(HttpServletRequest req, HttpServletResponse resp, String uri)
    {
        try {
            // Get the request dispatcher
            RequestDispatcher disp = req.getRequestDispatcher(uri);
            // Errors are printed to standard error and not rethrown, so callers cannot tell
            // whether the include succeeded.
            disp.include(req, resp);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Builds the servlet path plus query string with "file" and "helpParameters" removed and op,
     * tileop and all forced to tile, lic and true. Requests that differ only in those parameters
     * therefore give the same string; "/res?file=x&op=y" keeps no file and ends up with op=tile,
     * tileop=lic and all=true.
     */
    protected String getCleanRequestPath(HttpServletRequest req)
    {
        String val = req.getServletPath();
        String q = req.getQueryString();
        if (q != null)
        {
            val = val + "?" + q;
        }
        // Strip or normalize the parameters that vary between requests for the same page
        val = QueryUtil.removeParameter(val, "file");
        val = QueryUtil.removeParameter(val, "helpParameters");
        val = QueryUtil.setParameter(val, "op", "tile");
        val = QueryUtil.setParameter(val, "tileop", "lic");
        val = QueryUtil.setParameter(val, "all", "true");
        return val;
    }

    protected String getRequestUrl(HttpServletRequest req)
    {
        String url = req.getScheme() + "://" + req.getServerName() + ":" + req.getServerPort() + req.getContextPath() + req.getServletPath();
        
        if (urlRewriter != null) {
            url = urlRewriter.remapToExternal(url);
        }
        
        return url;
    }
    
    protected long getLastModified(HttpServletRequest req)
    {
        if (jiLogManager.isTrace(24))
                {
                    log("Get last modified from jiserver.jar");
                }
        // A -1 result tells HttpServlet the time is unknown, so it sends no Last-Modified header.
        return setupLogFile();
    }

    /**
     * Returns the build timestamp. The value is cached after the first good read, forced to -1 in
     * development mode, and read again on every call while it is still -1.
     */
    protected long setupLogFile()
    {
        if (developmentMode)
        {
            if (jiLogManager.isTrace(24))
            {
                log("Not checking last modified date as in development mode.");
            }
            buildTimestamp = -1;
        }
        else if (buildTimestamp == -1)
        {
            // Outside development mode resourceLocation is always the default prefix, so this is a
            // class-path lookup of "ji/server/resources/build.v1".
            InputStream is = this.getClass().getClassLoader().getResourceAsStream(buildFilePath);
            if (is != null)
            {
                // The build file holds the timestamp as a long
                DataInputStream dis = new DataInputStream(is);
                try
                {
                    // readLong takes the first eight bytes as a big-endian long; a shorter file
                    // throws and leaves the timestamp at -1.
                    buildTimestamp = dis.readLong();
                }
                catch (IOException e)
                {
                    jiLogManager.handleException(logName, e);
                }
                finally
                {
                    try
                    {
                        dis.close();
                    }
                    catch (IOException e)
                    {
                        jiLogManager.handleException(logName, e);
                    }
                }
            }
            if (buildTimestamp == -1)
            {
                // This is logged on every call while the read keeps failing, since -1 makes the
                // next call try again.
                log("Unable to read build timestamp, so not setting last-modified.");
            }
        }
        return buildTimestamp;
    }

    @Override
    protected String getBuildVersion()
    {
        return null;
    }

}
