package jibs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import ji.logging.jiLogger;

/**
 * Static, process-wide record of where server resources live, shared with ServletResourcePaths
 * through inheritance.
 */
public class ResourcePaths {
    /**
     * Holds the external jar base once a resource archive is found; it stays null until
     * setResourcePath is called.
     */
    private static String resourcePath = null;
    /**
     * True only after resolveResourcePath accepted a plain path. When false, toExistingFile strips
     * jar URL parts from the location.
     */
    protected static boolean resolved = false;

    /**
     * Is there a resource archive available on the classpath
     */
    private static boolean archivePresent = false;
    /**
     * Caches the first lookup, so later calls return the same answer even if they pass a different
     * context or loader.
     */
    private static boolean archiveChecked = false;

    /**
     * Checks if the resource archive is present in the classpath.
     * @param context a class loader, or an object whose class loader is used
     * @return true if the resource archive is present 
     */
    public static final synchronized boolean isResourceArchivePresent(Object context) {
        // if already checked
        if (archiveChecked) {
            return archivePresent;
        }
        // The stream is opened only to test presence and is closed straight away. A failure on
        // close is ignored. A null context throws NullPointerException here.
        InputStream is = ResourceUtils.openResourceStream(context instanceof ClassLoader ? (ClassLoader) context : context.getClass().getClassLoader());
        if (is != null) {
            archivePresent = true;
            try {
                is.close();
            } catch (IOException e) {}
        }
        archiveChecked = true;
        return archivePresent;
    }

    /**
     * Finds the resource path, but resolves the resources archive if it is present.
     * @param path the resource path to use if no resource archive is present
     * @return the resource path
     * @throws ResourceNotFoundException
     * @throws StartupException
     */
    public static String findResourcePath(String path, jiLogger logger, boolean fDebug) throws ResourceNotFoundException, StartupException {
        String resourcePath = null;
        // The logger doubles as the lookup context, so the archive is searched for through the
        // logger's class loader.
        if (isResourceArchivePresent(logger)) {
            // if in a resource archive
            resourcePath = ResourceUtils.getJarBaseLocation(JarNames.getServerJarName(), logger, fDebug);
            String extjar = null;
            try {
                // The external jar is mandatory: its absence is logged and rethrown. A missing
                // server jar above propagates without a log.
                extjar = ResourceUtils.getJarBaseLocation(JarNames.getExternalJarName(), logger, fDebug);
            } catch (ResourceNotFoundException e) {
                if (logger != null) {
                    logger.log("ERROR: Could not find required jar + " + JarNames.getExternalJarName() + " on the classpath.");
                }
                throw e;
            }
            // Main jar becomes the server jar base and the resource path the external jar base.
            // Clearing resolved makes toExistingFile cut jar URLs back to the archive file.
            JarNames.setMainJar(resourcePath);
            // set the resource path to be the external jar base
            setResourcePath(extjar);
            resolved = false;
        } else {
            // this may fall back to the jiserver.resourcePath system property
            resourcePath = resolveResourcePath(path, logger, fDebug);
        }
        return resourcePath;
    }

    /**
     * Initialize the resource path
     * This method determines the base resource path which governs
     * where resources are located.  This location
     * is determined in the following manner:
     * <li> Use any value specified in the path parameter, typically obtained
     *      from the command line or configuration.
     * <li> Use any value from the System property for jiserver.resourcePath
     *
     * If neither is available a StartupException is thrown.
     *
     * As a side effect, this method also intializes the codebase used to load
     * URL based resources.
     *
     * @param path the resource path to use
     * @param logger the server jiLogger instance
     * @param fDebug a debug flag 
     *
     */
    public static String resolveResourcePath(String path, jiLogger logger, boolean fDebug) throws StartupException {
        // Precedence is the argument, then the jiserver.resourcePath system property. Any error
        // reading the property counts as absent.
        if (path == null) {
            try {
                path = System.getProperty("jiserver.resourcePath", null);
            } catch (Throwable t) {
            }

            if (path == null) {
                throw new StartupException("resourcePath path is null");
            }
        }
        // Main jar and the resolved flag are set before the codebase, so a failed URL conversion
        // still leaves the path resolved.
        JarNames.setMainJar(path);
        resolved = true;

        try {
            String codepath = path;
            if (!codepath.endsWith("/")) {
                codepath += "/";
            }
            File jarFile = new File(codepath);
            URL codebase = jarFile.toURL();
            JarNames.setCodeBase(codebase);
        } catch (MalformedURLException e) {
            if (fDebug) {
                logger.log(null, e);
            }
        }
        return path;
    }

    /**
     * Indicates whether or not the resource path has been resolved
     */
    public static final boolean isResolved() {
        return resolved;
    }

    /**
     * Returns a File instance representing the resource path 
     * @return File instance, or null if the file does not exist
     * @throws Exception
     */
    public static final File getResourceFile() throws Exception {
        return toExistingFile(getResourcePath());
    }

    /**
     * Returns a File instance representing the resource path base.
     * @return File instance, or null if the file does not exist
     * @throws Exception
     */
    public static final File getResourceBaseFile() throws Exception {
        return toExistingFile(JarNames.getMainJar());
    }    

    /**
     * Creates a File instance representing a file system path given a URL.
     * If the resource path is not resolved, this method will strip off the
     * part of the URL path from the resources directory onwards.
     * @param location - the URL to convert to a file path
     * @return the file, or null if it does not exist
     */
    private static File toExistingFile(String location) throws MalformedURLException {
        /*
         * Scrape off server resource jar URL components
         */
        if (!isResolved()) {
            // Unresolved locations must be URLs; a plain path throws MalformedURLException out of
            // this method. Example: "jar:file:/a/s.jar!/ji/server/resources/" has path
            // "file:/a/s.jar!/ji/server/resources/", which is cut to "file:/a/s.jar!/", then
            // "file:/a/s.jar".
            String urlpath = new URL(location).getPath();
            int index = urlpath.indexOf(ResourceUtils.RESOURCE_PATH);
            if (index > -1) {
                StringBuffer path = new StringBuffer(urlpath.substring(0, index));
                if (path.charAt(path.length() - 1) == '/') {
                    path.setLength(path.length() - 1);
                }
                if (path.charAt(path.length() - 1) == '!') {
                    path.setLength(path.length() - 1);
                }
                location = path.toString();
            }
        }

        File file = null;
        try {
            // try as a URL
            URL url = new URL(location);
            // Only file: URLs become a File; other protocols give null. A string that does not
            // parse as a URL is tried as a plain file name.
            if (url.getProtocol().equals("file")) {
                try {
                    String filePath = url.getPath();
                    try {
                        filePath = new URI(filePath).getPath();
                    } catch (URISyntaxException use) {
                    }
                    file = new File(filePath);
                } catch (Exception me) {
                }
            }
        } catch (MalformedURLException me) {
            // try as a file name	
            try {
                file = new File(location);
            } catch (Exception ee) {
            }
        }
        // Callers get null for both non-file locations and missing files.
        if (file != null) {
            if (!file.exists()) {
                file = null;
            }
        }
        return file;
    } 
    
    /**
     * Reset the resource path value.
	 * @param resourcePath the new resource path
	 */
	public static final void setResourcePath(String resourcePath) {
		ResourcePaths.resourcePath = resourcePath;
	}

	/**
	 * Returns the resource path.
	 * @return the resource path
	 */
	public static final String getResourcePath() {
		return resourcePath;
	}
}
