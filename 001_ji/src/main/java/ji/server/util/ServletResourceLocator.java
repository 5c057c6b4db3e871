/*
 * Resolves the resource base path for a servlet deployment and caches it in ResourceLocations.
 * When the signature resource is on the class path, base paths for the server and core jars are
 * taken from their resource URLs. Otherwise the resourcePath property is resolved against the
 * servlet context and passed to ResourceBootstrap.resolveLocalResourcePath. computeServerJarPath
 * tries three ways in order: the jar file found from the class loader URL, the matching jar under
 * /WEB-INF/lib, and then simply cutting the signature name off the URL.
 */
package ji.server.util;

import java.io.File;
import java.net.URL;
import java.util.Properties;

import javax.servlet.ServletContext;

import ji.logging.jiLogger;
import ji.server.util.cl.WorkingDirectoryException;
import view.util.ResourceLocations;

public class ServletResourceLocator extends ResourceBootstrap {
    
    /* Resolve the resource path for a servlet, using the servlet context where needed.
     */
    public static final String loadServletResourcePath(Properties fileProperties, ServletContext context, jiLogger log, boolean logging) throws ResourceNotFoundException, ResourcePathException {
        // Once a base path is cached, every later call returns it at once and ignores its
        // arguments.
        if (ResourceLocations.getBasePath() != null) return ResourceLocations.getBasePath();

        String path;
        ClassLoader loader = String.class.getClassLoader();
        if (loader == null) loader= Thread.currentThread().getContextClassLoader();
        // isResourceAvailable caches its first answer, so whichever loader is probed first decides
        // for all later calls.
        if (ResourceBootstrap.isResourceAvailable(loader)) {
            // we have a signature file
            path = computeServerJarPath(ResourceLocations.getServerJarName(),  context,  log, logging);
            String resourcePath = null;
            // get the path to the core resources
            try {
                resourcePath = computeServerJarPath(ResourceLocations.getCoreJarName(), context, log, logging);
            } catch (ResourceNotFoundException ex) {
                if (log != null) log.log("ERROR: Could not find required jar + " + ResourceLocations.getCoreJarName() + " on the classpath.");
                throw ex;
            }
            // The base path is set only after both jars resolve, so a missing core jar leaves
            // nothing cached and a later call tries again.
            ResourceLocations.setBasePath(path);
            setResourcePath(resourcePath);
            usingResourcePath = false;
        } else {
            // try finding by file
            String resourcePathProp = ServerProperties.getString(fileProperties, "resourcePath", null);
            if (resourcePathProp != null) {
                File resourcePath;
                try {
                    // The configured path must exist and must resolve to a file: URL. Any other
                    // protocol yields null and the exception below. With no property,
                    // resolveLocalResourcePath falls back to the jiserver.resourcePath system
                    // property.
                    resourcePath = ServletPaths.resolveServletFile(resourcePathProp, context, log, logging, false, true, "Resource Path");
                } catch (WorkingDirectoryException ex) {
                    throw new ResourceNotFoundException("Cannot resolve resource path: " + ex.getMessage());
                }
                if (resourcePath == null) {
                    throw new ResourceNotFoundException("Cannot resolve resource path");
                } else {
                    resourcePathProp = resourcePath.getAbsolutePath();
                }
            }

            path = resolveLocalResourcePath(resourcePathProp, log, logging);
        }
        if (log != null) log.log("Servlet Resource path is " + path);
        return path;
    }

    public final static String computeServerJarPath(String resourceJarName, ServletContext context, jiLogger logger, boolean logging) throws ResourceNotFoundException {
        ClassLoader loader = String.class.getClassLoader();
        if (loader == null) loader= Thread.currentThread().getContextClassLoader();
        URL url = ServerPaths.findResourceUrl(resourceJarName, loader, logger, logging);
        String resourcePath = UrlCodec.decodeWithPlus(url.toExternalForm());
        // For a jar URL such as jar:file:/x/lib/core.jar!/ji/server/resources/core.v1, getPath
        // gives file:/x/lib/core.jar!/ji/server/resources/core.v1. The text before
        // ji/server/resources is the jar's location.
        String resourcePathFromClassLoader = UrlCodec.decodeWithPlus(url.getPath());
        if (logging) logger.log("Resource path from classloader URL: " + resourcePathFromClassLoader);

        // the part before the resource directory is the jar file location
        int i = resourcePathFromClassLoader.indexOf("ji/server/resources");
        if (i > -1) {
            StringBuffer fileLocation = new StringBuffer(resourcePathFromClassLoader.substring(0, i));
            // Trimming a trailing '/' and then a '!' turns file:/x/lib/core.jar!/ into
            // file:/x/lib/core.jar.
            if (fileLocation.charAt(fileLocation.length() - 1) == '/') {
                fileLocation.setLength(fileLocation.length() - 1);
            }
            if (fileLocation.charAt(fileLocation.length() - 1) == '!') {
                fileLocation.setLength(fileLocation.length() - 1);
            }
            String jarFileLocation = fileLocation.toString();
            if (logging) logger.log("Jar file base location: " + jarFileLocation);
            try {
                URL jarUrl = null;
                File jarFile = null;
                if (jarFileLocation.startsWith("file:")) {
                    jarUrl = new URL(jarFileLocation);
                    jarFile = new File(jarUrl.getPath());
                } else {
                    jarFile = new File(jarFileLocation);
                }
                if (logging) logger.log("File path to jar file: " + jarFile.getAbsolutePath());
                // Only an existing regular file counts here. Anything else, such as a directory of
                // unpacked classes, falls through to the servlet-context attempt.
                if (jarFile != null && jarFile.exists() && jarFile.isFile()) {
                    String toChop = ServerPaths.getSignatureFileName(resourceJarName);
                    resourcePath = resourcePath.substring(0, resourcePath.length() - toChop.length());
                    if (logging) logger.log("Resource path calculated from classloader URL: " + resourcePath);
                    return  resourcePath;
                } else {
                    if (logging) logger.log("Could not find path to jar: " + (jarFile == null ? "null" : jarFile.getAbsolutePath()));
                }
            } catch (Exception ex) {
                if (logging) logger.log("Error calculating resource path from classloader", ex);
            }
            try {
                if (logging) logger.log("Resource path could not be calculated from classloader, attempting to use servlet context");
                // The jar name is the text after the last '/', for example core.jar from
                // file:/x/lib/core.jar. If /WEB-INF/lib has no such entry, resourceJarName itself
                // is tried. If both come back null, this attempt ends in the catch below.
                int j = fileLocation.lastIndexOf("/");
                String jarFileName = resourceJarName;
                if (j != -1) {
                    jarFileName = fileLocation.substring(j + 1);
                }
                URL jarUrl = context.getResource("/WEB-INF/lib/" + jarFileName);
                if (jarUrl == null) {
                    jarUrl = context.getResource("/WEB-INF/lib/" + resourceJarName);
                }
                if (logging) logger.log("Resource path - URL of the jar " + jarFileName + " is " + jarUrl.toExternalForm());
                String jarFilePath = UrlCodec.decodeWithPlus(jarUrl.getPath());
                File file = new File(jarFilePath);
                if (file.exists()) {
                    URL fileUrl = file.toURI().toURL();
                    // The result is a jar: URL pointing at the resources directory inside that
                    // jar, ending with '/'.
                    resourcePath = "jar:" + fileUrl.toExternalForm() + "!/" + "ji/server/resources" + "/";                    
                    if (logging) logger.log("Resource path calculated from classloader URL: " + resourcePath);
                    return  resourcePath;
                } else {
                    if (logging) logger.log("Resource path calculated from filesytem does not exist: " + file.getAbsolutePath());
                }
            } catch (Exception ex) {
                if (logging) logger.log("Error calculating resource path from servlet context", ex);
            }
        }
        // if we get here, then just chop off the signature file itself and return what we get.
        String toChop = ServerPaths.getSignatureFileName(resourceJarName);
        // Same cut as in getResourceBasePath: core.v1 is removed from the end of the decoded URL.
        resourcePath = resourcePath.substring(0, resourcePath.length() - toChop.length());
        if (logging) logger.log("Standard URL extraction method server jar resource path: " + resourcePath);
        return  resourcePath;
    }


}
