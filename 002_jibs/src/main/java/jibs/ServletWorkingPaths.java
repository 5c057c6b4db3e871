package jibs;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import javax.servlet.ServletContext;

import ji.logging.jiLogger;
import ji.server.util.cl.WorkingDirectoryException;

/**
 * Servlet-side resolution of working, resource and properties paths.
 */
public class ServletWorkingPaths {
    /**
     * Find the servlet temporary directory which is the directory
     * managed by the servlet container.
     *
     * @param servletContext the servlet context
     * @param subPath subpaths if required
     * @param logger
     * @param fDebug
     * @throws WorkingDirectoryException if the directory cannot be found
     */
    public static final File getServletTempDir(ServletContext servletContext, String workingPathArg, String subPath, jiLogger logger, boolean fDebug) throws WorkingDirectoryException {
        boolean fVerbose = ((logger != null) && fDebug);
        if (fVerbose) {
    		String extra = "";
            if (subPath != null && subPath.length() > 0) {
            	extra = " and subdirs " + subPath;
            }
            logger.log("Request to find temporary servlet directory" + extra);
        }
        // Get the temporary directory from the servlet context and check that it is valid
        File servletContextTmpDirectory = null;
        // The standard servlet context temp directory attribute. A value that is not a File throws
        // ClassCastException.
        Object attributeValue = servletContext.getAttribute("javax.servlet.context.tempdir");
        if (attributeValue != null) {
            if (fVerbose) {
                logger.log("Retrieved javax.servlet.context.tempdir: " + attributeValue);
            }
            servletContextTmpDirectory = (File) attributeValue;
            try {
                // A missing directory is only logged here; ensureWorkingDirectory creates it.
                if (!servletContextTmpDirectory.exists()) {
                    if (logger != null) {
                        logger.log("Servlet working directory " + servletContextTmpDirectory + " from attribute 'javax.servlet.context.tempdir' does not yet exist");
                    }
                }
            } catch (SecurityException se) {
                if (logger != null) {
                    logger.log("Servlet working directory " + servletContextTmpDirectory + " from attribute 'javax.servlet.context.tempdir' cannot be accessed due to security problem: " + se.getMessage());
                }
            }
        } else {
            if (logger != null) {
                logger.log("Servlet working directory is invalid");
            }
            throw new WorkingDirectoryException("Problem determining the servlet working directory");
        }

        // "v1files" is always appended, so the container temp directory itself is never returned.
        // Example: subPath "cache" gives "v1files/cache".
        String appendPath = "v1files";
        if (subPath != null && subPath.length() > 0) {
            appendPath += "/" + subPath;
        }

        File tmpDir = ResourceUtils.ensureWorkingDirectory(workingPathArg, servletContextTmpDirectory, appendPath, logger, fDebug);

        if (fVerbose) {
            logger.log("Temporary directory result " + tmpDir);
        }

        return tmpDir;
    }

    /**
     * Resolve the path string to its actual File object
     * @param path 
     * @param context 
     * @param logger 
     * @param fDebug 
     * @param fileMode indicates if the path to resolve points to a file (true) or a directory (false)
     * @param mustExist indicates if the path must exist
     * @param pathLabel 
     * @return the resolved File, or null if it is not a file URL
     */
    public static File resolveFile(String path, ServletContext context, jiLogger logger, boolean fDebug, boolean fileMode, boolean mustExist, String pathLabel) throws WorkingDirectoryException {
        URL uri = resolveUrl(path, context, logger, fDebug, fileMode, mustExist, pathLabel);
        File pathFile = null;
        if (uri != null) {
            // Only file: URLs yield a File. A resource served from an archive gives null.
            if (uri.getProtocol().equals("file")) {
                pathFile = new File(uri.getFile());
            }
        }
        return pathFile;
    }

    /**
     * Resolve path to its actual URL location
     * @param path the path to resolve
     * @param context the servlet context
     * @param logger the logger for logging stuff
     * @param fDebug debug flag
     * @param fileMode indicates if the path to resolve points to a file (true) or a directory (false)
     * @param mustExist indicates if the path must exist
     * @param pathLabel
     */
    public static URL resolveUrl(String path, ServletContext context, jiLogger logger, boolean fDebug, boolean fileMode, boolean mustExist, String pathLabel) throws WorkingDirectoryException {
        boolean fVerbose = ((logger != null) && fDebug);
        String prefix = pathLabel + ": ";
        URL result = null;
        if (path != null) {
            if (fVerbose) {
                logger.log(prefix + "path to resolve: " + path);
            }

            path = PathUtils.normalizePath(path, false);

            File testPath = new File(path);
            // Order of attempts: absolute path, then the container's real path, then a webapp
            // resource URL.
            try {
                // check if absolute
                if (testPath.isAbsolute()) {
                    URL uri = testPath.toURL();
                    if (fVerbose) {
                        logger.log(prefix + "testing absolute path " + uri);
                    }
                    ResourceUtils.checkPathType(testPath, fileMode, mustExist);
                    result = uri;
                    if (fVerbose) {
                        logger.log(prefix + "set absolute path");
                    }
                } else {
                    // does not appear to be an absolute path try as a path relative to the webapp
                    String resolvedPath = context.getRealPath(path);
                    // getRealPath returns null when the container cannot map the path to the file
                    // system.
                    if (resolvedPath == null) {
                        // try using the path as a webapp resource path
                        if (fVerbose) {
                            logger.log(prefix + "testing web app resource path");
                        }
                        // ServletContext.getResource needs a leading "/". This branch skips
                        // checkPathType, so fileMode and mustExist are not applied; a missing
                        // resource gives null.
                        if (!path.startsWith("/")) {
                            path = "/" + path;
                        }
                        result = context.getResource(path);
                        if (fVerbose) {
                            logger.log(prefix + "set to web app resource path");
                        }
                    } else {
                        File realPath = new File(resolvedPath);
                        URL tmpPathUri = realPath.toURL();
                        if (fVerbose) {
                            logger.log(prefix + "testing relative path " + tmpPathUri);
                        }
                        ResourceUtils.checkPathType(realPath, fileMode, mustExist);
                        result = tmpPathUri;
                        if (fVerbose) {
                            logger.log(prefix + "set relative path");
                        }
                    }
                }
            } catch (MalformedURLException e) {
                // Unlike the verbose logs, this call and the ones below need a non-null logger.
                logger.log(null, e);
                throw new WorkingDirectoryException(e.toString());
            }
            // A null path skips everything and returns null without logging.
            if (result == null) {
                logger.log(prefix + "No path!!!");
            } else {
                logger.log(prefix + "set to " + result.toString());
            }
        }
        return result;
    }

    /**
     * Get the working path - this is determined from a combination of
     * properties and other fields, listed in order of precedence below:<p>
     * <li> A specified (non-empty) workingPath value from the properties
     * <li> The servlet container's temporary directory
     * 
     * If the above rules lead to no working path, an exception is thrown.
     *  
     * @param p the properties
     * @param logger the server jiLogger
     * @param fDebug a debug flag 
     * @param servletContext needed for resolving the servlet temporary area and relative paths
     * @return the working path
     * @throws WorkingDirectoryException
     */
    public static final String getWorkingPath(Properties p, String workingPathArg, ServletContext servletContext, jiLogger logger, boolean fDebug) throws WorkingDirectoryException {
        // An empty or missing workingPath property means the servlet temp area is used.
        String specPath = ConfigLoader.getString(p, "workingPath", null);
        File workingPathFile = null;
        if (StringUtil.isEmpty(specPath)) {
            logger.log("No workingPath specified, using Servlet temporary area");
            workingPathFile = getServletTempDir(servletContext, workingPathArg, null, logger, fDebug);
            if (workingPathFile == null) {
                logger.log("Could not determine workingPath automatically, the \"workingPath\" parameter in the properties file can be used as an alternative");
            }
        } else {
            logger.log("Using workingPath specified in the properties file: " + specPath);
            // Resolved as a directory that need not exist. A non-file URL gives null and leads to
            // the exception below.
            workingPathFile = resolveFile(specPath, servletContext, logger, fDebug, false, false, "Working Path");
        }

        String workingPath = null;
        if (workingPathFile != null) {
            // check that it is writable and resolve to a real directories				
            workingPath = ResourceUtils.canonicalWorkingPath(workingPathFile, workingPathArg, logger);
            if (workingPath != null) {
                logger.log("Working path  is " + workingPath);
            }
        }

        if (workingPath == null) {
            throw new WorkingDirectoryException("Could not resolve working path");
        }

        return workingPath;
    }

    /**
     * Get the full path and filename to the properties file
     * @param sip the servlet init params
     * @param contextKey the context key param name
     * @param propertyFilename the property file name
     * @param context the servlet context
     * @param logger the logger
     * @param fDebug a debug flag
     * @return the property file path, or null if it could not be found
     */
    public static final String getPropertyFilePath(ServletInitParams sip, String contextKey, String propertyFilename, ServletContext context, jiLogger logger, boolean fDebug) {
        // The "properties" init parameter wins. Otherwise propertyFilename is looked for in the
        // context config directory, or in "WEB-INF".
        String fullPath;
        File propsPathDir = null;

        // get the value from the context
        if (!StringUtil.isEmpty(contextKey)) {
            logger.log("Retrieving config dir via context key: " + contextKey);
            String configDir = context.getInitParameter(contextKey);
            logger.log("Retrieving config from dir: " + configDir);
            if (!StringUtil.isEmpty(configDir)) {
                propsPathDir = new File(configDir);
            }
        }

        // An explicit properties value is returned without checking that it exists.
        String property = sip.getInitParameter("properties");
        if (!StringUtil.isEmpty(property)) {
            fullPath = property;

            // relative?
            File pathFile = new File(fullPath);
            // Example: "conf/app.properties" with config dir "/etc/app" gives
            // "/etc/app/conf/app.properties". Absolute values are kept as given.
            if (!pathFile.isAbsolute() && propsPathDir != null) {
                // not absolute but there is a config directory given
                pathFile = new File(propsPathDir, fullPath);
                fullPath = pathFile.getPath();
            }
        } else {
            File propsPathFile = propsPathDir;
            // Relative "WEB-INF" is later mapped by resolveUrl through getRealPath, or through
            // getResource as "/WEB-INF/...".
            if (propsPathFile == null && context != null) {
                // default with the servlet context location (in web-inf relative)
                propsPathFile = new File("WEB-INF");
            }

            // what to look for
            File propsFileName = new File(propsPathFile, propertyFilename);
            fullPath = propsFileName.getPath();

            // let's see if we can actually find it
            try {
                // Called only as an existence test for a file that must exist. A null URL or a
                // thrown exception turns the result into null.
                URL foundUrl = ServletWorkingPaths.resolveUrl(propsFileName.getPath(), context, logger, fDebug, true, true, "Property file");
                fullPath = (foundUrl != null) ? propsFileName.getPath() : null;
            } catch (WorkingDirectoryException e) {
                fullPath = null;
                logger.log("Property file could not be found: " + propsFileName);
            }
        }
        return fullPath;
    }
}
