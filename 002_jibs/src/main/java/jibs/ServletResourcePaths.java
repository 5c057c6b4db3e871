package jibs;

import java.io.File;
import java.net.URL;
import java.util.Properties;

import javax.servlet.ServletContext;

import ji.logging.jiLogger;
import ji.server.util.cl.WorkingDirectoryException;

/**
 * Servlet variant of the resource path resolution; it shares the static path state and the
 * resolved flag with ResourcePaths.
 */
public class ServletResourcePaths extends ResourcePaths {

    /**
     * Resolve the resource path for servlet applications
     * @param p
     * @param context
     * @param logger
     * @param fDebug
     * @throws ResourceNotFoundException
     * @throws StartupException
     */
    public static final String resolveServletResourcePath(Properties p, ServletContext context, jiLogger logger, boolean fDebug) throws ResourceNotFoundException, StartupException {
        String resourcePath = null;

        /*
         * Order of precedence:
         * 1. Previously defined main jar
         * 2. Found the resources jar on the classpath
         * 3. A specified resourcePath property, or the jiserver.resourcePath system property
         */
        if (JarNames.getMainJar() != null) {
        	// An earlier main jar short-circuits everything, including the resourcePath property,
        	// and skips the log below.
        	return JarNames.getMainJar();
        } else {
	        // String's loader is null on standard JVMs, so the thread context loader is normally
	        // used.
	        ClassLoader classLoader = String.class.getClassLoader();
	        if (classLoader == null) {
	            classLoader = Thread.currentThread().getContextClassLoader();
	        }
	        
	        // The archive check is cached, so only the first caller's loader counts.
	        if (ResourcePaths.isResourceArchivePresent(classLoader)) {
	        	// if in a resource archive
	            String mainjar = computeResourceBase(JarNames.getServerJarName(), context, logger, fDebug);
	            resourcePath = mainjar;
	            String extjar = null;
	            try {
	                extjar = computeResourceBase(JarNames.getExternalJarName(), context, logger, fDebug);
	            } catch (ResourceNotFoundException e) {
	                if (logger != null) {
	                    logger.log("ERROR: Could not find required jar + " + JarNames.getExternalJarName() + " on the classpath.");
	                }
	                throw e;
	            }
	            // As in findResourcePath: main jar is the server jar base, resource path is the
	            // external jar base, and resolved is cleared.
	            JarNames.setMainJar(mainjar);
	            // set the resource path to be the external jar base
	            setResourcePath(extjar);
	            resolved = false;
	        } else {
	        	// this proceeds according to the resourcePath property
	            String path = ConfigLoader.getString(p, "resourcePath", null);
	            // The property must resolve to an existing directory with a file URL. The
	            // exception message is prefixed by getMessage, giving "Could not retrieve file
	            // Cannot resolve resource path…".
	            if (path != null) {
	            	File resource = null;
					try {
						resource = ServletWorkingPaths.resolveFile(path, context, logger, fDebug, false, true, "Resource Path");
					} catch (WorkingDirectoryException e) {
						throw new ResourceNotFoundException("Cannot resolve resource path: " + e.getMessage());
					}
	            	if (resource == null) {
	            		throw new ResourceNotFoundException("Cannot resolve resource path");
	            	}
	            	path = resource.getAbsolutePath();
	            }
	            // A null path falls back to the jiserver.resourcePath system property, or fails
	            // with StartupException.
	            resourcePath = resolveResourcePath(path, logger, fDebug);
	        }
        }
        logger.log("Servlet Resource path is " + resourcePath);
        
        return resourcePath;
    }

    /**
     * Find the resource base from the jar containing the requested resources.
     *
     * @param componentJar
     * @param context
     * @param logger
     * @param fDebug
     * @throws ResourceNotFoundException
     */
    public static final String computeResourceBase(String componentJar, ServletContext context, jiLogger logger, boolean fDebug) throws ResourceNotFoundException {
        // Three attempts in order: the classloader URL when its jar is a real file, the jar under
        // /WEB-INF/lib, and finally the full URL minus the versioned name.
        ClassLoader classLoader = String.class.getClassLoader();
        if (classLoader == null) {
            classLoader = Thread.currentThread().getContextClassLoader();
        }
        URL url = ResourceUtils.getResourceUrl(componentJar, classLoader, logger, fDebug);

        String uri = UrlCodec.urlDecode(url.toExternalForm());

        // attempt to resolve file system path to jar
        String jarbase = UrlCodec.urlDecode(url.getPath());
        // For a jar URL the path looks like "file:/x/s.jar!/ji/server/resources/s.v1", which is
        // cut back to "file:/x/s.jar".
        if (fDebug) {
            logger.log("Resource path from classloader URL: " + jarbase);
        }
        int index = jarbase.indexOf(ResourceUtils.RESOURCE_PATH);
        // if it is a jar
        if (index > -1) {
            jarbase = jarbase.substring(0, index);
            StringBuffer path = new StringBuffer(jarbase);
            if (path.charAt(path.length() - 1) == '/') {
                path.setLength(path.length() - 1);
            }
            if (path.charAt(path.length() - 1) == '!') {
                path.setLength(path.length() - 1);
            }
            jarbase = path.toString();
            if (fDebug) {
                logger.log("Jar file base location: " + jarbase);
            }
            try {
                File jarfile = null;
                // Without a "file:" prefix the base is treated as a possibly relative file path.
                if (jarbase.startsWith("file:")) {
                    URL fileuri = new URL(jarbase);
                    jarfile = new File(fileuri.getPath());
                } else {
                    // no protocol may be a relative path
                    jarfile = new File(jarbase);
                }
                if (fDebug) {
                    String msg = "File path to jar file: " + jarfile.getAbsolutePath();
                    logger.log(msg);
                }
                if (jarfile != null && jarfile.exists() && jarfile.isFile()) {
                    // it exists and it is a file - we can use the jar
                    String filename = ResourceUtils.toVersionedName(componentJar);
                    // Example: "jar:file:/x/s.jar!/ji/server/resources/s.v1" minus "s.v1" gives
                    // "jar:file:/x/s.jar!/ji/server/resources/".
                    uri = uri.substring(0, uri.length() - filename.length());
                    if (fDebug) {
                        logger.log("Resource path calculated from classloader URL: " + uri);
                    }
                    return uri;
                } else {
                    if (fDebug) {
                        String msg = "Could not find path to jar: " + (jarfile == null ? "null" : jarfile.getAbsolutePath());
                        logger.log(msg);
                    }
                }
            } catch (Exception e) {
                if (fDebug) {
                    logger.log("Error calculating resource path from classloader", e);
                }
            }

            try {
            if (fDebug) {
                logger.log("Resource path could not be calculated from classloader, attempting to use servlet context");
            }

            // get jar file name
            int slashIndex = jarbase.lastIndexOf("/");
            // Tries the last segment of jarbase first, then componentJar. If neither is found, the
            // resulting exception is caught below and the last fallback is used.
            String jarname = componentJar;
            if (slashIndex != -1) {
                jarname = jarbase.substring(slashIndex + 1);
            }

            URL jarurl = context.getResource("/WEB-INF/lib/" + jarname);
            if (jarurl == null) {
                // fall back to the component jar file name
                jarurl = context.getResource("/WEB-INF/lib/" + componentJar);
            }

            if (fDebug) {
                logger.log("Resource path - URL of the jar " + jarname + " is " + jarurl.toExternalForm());
            }

            String realPath = UrlCodec.urlDecode(jarurl.getPath());
            File realFile = new File(realPath);
            if (realFile.exists()) {
                // create an external jarbase
                String basePath = realFile.toURI().toURL().toExternalForm();
                // Example: "/w/WEB-INF/lib/s.jar" gives
                // "jar:file:/w/WEB-INF/lib/s.jar!/ji/server/resources/".
                String jarBaseUri = "jar:" + basePath + "!/" + ResourceUtils.RESOURCE_PATH + "/";
                if (fDebug) {
                    logger.log("Resource path calculated from classloader URL: " + jarBaseUri);
                }
                return jarBaseUri;
            } else {
                if (fDebug) {
                    String msg = "Resource path calculated from filesytem does not exist: " + realFile.getAbsolutePath();
                    logger.log(msg);
                }
            }
            } catch (Exception e) {
                if (fDebug) {
                    logger.log("Error calculating resource path from servlet context", e);
                }
            }
        }

        // fall back if it does not match the expected pattern or the jar could not be located:
        // use the full URI
        String filename = ResourceUtils.toVersionedName(componentJar);
        // Also reached when the URL does not contain RESOURCE_PATH at all.
        uri = uri.substring(0, uri.length() - filename.length());

        if (fDebug) {
            logger.log("Standard URL extraction method server jar resource path: " + uri);
        }
        return uri;
    }    
}
