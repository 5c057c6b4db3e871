package jibs;

import java.io.File;
import java.util.Properties;

import javax.servlet.ServletContext;

import ji.logging.jiLogger;

/**
 * Simple class that supports the creation of the class loader within a servlet
 * environment.
 */
public class ServletClassLoaderBuilder extends ClassLoaderBuilder
    {

    /** The properties that define the context for the class loading. */

    private Properties props;
    /** The ServletContext for this class loader to call back to. */

    private ServletContext servletContext;

    /**
     * Create an instance of this class loader for servlet use.
     * @param ctx the ServletContext for this class loader to call back to.
     * @param logger the mechanism used to log any debugging or trace to.
     * @param debug if true then debugging will be send to the logger.
     * @param traceException if tru then traces of any exceptions made will be sent to the logger.
     * @param rootName used for the working path where the file can be extracted to.
     */
    public ServletClassLoaderBuilder(ServletContext ctx, jiLogger logger, boolean debug, boolean traceException, String rootName)
        {
        super(logger, debug, traceException, rootName);
        this.servletContext = ctx;
        }

    /**
     * Specify the set of properties that have to be set up.
     *
     * @param props the collection of properties.
     */
    public void setProperties(Properties props)
        {
        // Must be set before createClassLoader. The overrides below read these properties.
        this.props = props;
        }

    /**
     * Get the jars that have been overriden for this Classloader.
     *
     * @return the names of the jars that have been overriden.
     */
    @Override
    public String[] getOverriddenJars()
        {
        // Read from the properties on every call, so a list given to setOverriddenJars is never
        // used here.
        return ClassLoaderFactory.readJarList(props);
        }

    /**
     * Get the base path to use for the jar.
     *
     * @param resource not used; the path is resolved from the properties and servlet context.
     * @return the name of the resource.
     */
    @Override
    public String resolveResourcePath(String resource)
    throws Exception
        {
        // The resource argument is ignored. The path comes only from the properties and the
        // servlet context.
        return ServletResourcePaths.resolveServletResourcePath(props, servletContext, logger, debug);
        }

    /**
     * Create the File structure used for the working path used for unpacking and caching the jars.
     *
     * @return the File object based on the cachedFile property.
     */
    @Override
    protected File createFile(String branch) 
    throws Exception
        {
        File f = null;
        // The branch argument is ignored, so LoaderServlet can pass null.
        String cacheFolder = ServletWorkingPaths.getWorkingPath(props, rootName, servletContext, logger, debug);
        if (cacheFolder != null)
            {
            f = new File(cacheFolder);
            }
        return f;
        }
    }
