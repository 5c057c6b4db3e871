package ji.server.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import ji.logging.jiLogger;
import view.util.ResourceLocations;

/**
 *  Locates the server resource path, either from the signature file found on the class path or from
 *  a resource path that was supplied directly or through the system property jiserver.resourcePath.
 */
public class ResourceBootstrap {

    /**
     * Base of the core jar's resources. It is set with the ResourceLocations base path when the
     * signature file is found.
     */
    private static String resourcePath = null;

    /**
     * True once a file-system path was chosen, false when paths come from the signature file.
     * Protected so that ServletResourceLocator can reset it.
     */
    protected static boolean usingResourcePath = false;

    private static boolean resourceFound    = false;
    /**
     * The class path is probed only once. Later calls return the cached answer, whatever holder
     * they pass.
     */
    private static boolean classLoaderChecked = false;

    /**
     * Accepts a ClassLoader, or any non-null object whose class's loader is used instead.
     * Synchronized so the probe and both flags are set together.
     */
    public final static synchronized boolean isResourceAvailable(Object classloaderHolder) {
        if (classLoaderChecked) {
            return resourceFound;
        }
        ClassLoader loader = null;
        InputStream is = null;
        if (classloaderHolder instanceof ClassLoader) {
            loader = (ClassLoader) classloaderHolder;
        } else {
            loader = classloaderHolder.getClass().getClassLoader();
        }
        is = ServerPaths.openSignatureStream(loader);
        if (is != null) {
            resourceFound = true;
            try {is.close();} catch (IOException e) {}
        }
        classLoaderChecked = true;

        return resourceFound;
    }

    /*
     * Uses the signature file on the class path when available, otherwise the supplied resource path.
     */
    public static String resolveResourcePath(String resourcePathProp, jiLogger log, boolean logging) throws ResourceNotFoundException, ResourcePathException {
        String path;       
        // The logger is passed as the holder, so the probe uses the logger's class loader, or this
        // class's loader when there is no logger.
        if (isResourceAvailable(log != null ? (Object) log : ResourceBootstrap.class.getClassLoader())) {
            // we have a signature file
            path = ServerPaths.getResourceBasePath(ResourceLocations.getServerJarName(), log, logging);
            String resourcePath = null;
            // get the path to the core resources
            try {
                // The core jar must be on the class path too. Its absence is logged and rethrown,
                // with no fallback to the local path.
                resourcePath = ServerPaths.getResourceBasePath(ResourceLocations.getCoreJarName(), log, logging);
            } catch (ResourceNotFoundException ex) {
                if (log != null) log.log("ERROR: Could not find required jar + " + ResourceLocations.getCoreJarName() + " on the classpath.");
                throw ex;
            }
            ResourceLocations.setBasePath(path);
            setResourcePath(resourcePath);

            usingResourcePath = false;
        } else {
            path = resolveLocalResourcePath(resourcePathProp, log, logging);
        }
        return path;
    }

    /*
     * Uses the supplied resource path, falling back to the jiserver.resourcePath system property.
     */
    public static String resolveLocalResourcePath(String resourcePathProp, jiLogger log, boolean logging) throws ResourcePathException {
        String localPath;

        // An explicit argument wins over the system property. The property read is guarded because
        // a security manager may refuse it.
        if (resourcePathProp == null) {
            try {
                localPath = System.getProperty("jiserver.resourcePath", null);
            } catch (Throwable e) {
                localPath = null;
            }
            if (localPath == null) {
                throw new ResourcePathException("resourcePath path is null");
            }
        } else {
            localPath = resourcePathProp;
        }
        ResourceLocations.setBasePath(localPath);
        usingResourcePath = true;
        try {
            String targetDir = localPath;
            // The trailing slash makes the URL name a directory, so resources resolve beneath it
            // rather than beside it.
            if (!targetDir.endsWith("/")) targetDir = targetDir + "/";
            ResourceLocations.addResourceUrl(new File(targetDir).toURL());
        } catch (MalformedURLException ex) {
            // A malformed URL is only logged. The base path has already been set and is still
            // returned.
            if (logging) log.log(null, ex);
        }
        return localPath;
    }

    public final static void setResourcePath(String path) {
        resourcePath   = path;
    }

}
