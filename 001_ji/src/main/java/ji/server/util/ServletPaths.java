package ji.server.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import javax.servlet.ServletContext;

import ji.logging.jiLogger;
import ji.server.util.cl.WorkingDirectoryException;
import view.util.PathUtils;
import startji.util.StringUtils;

public class ServletPaths {

    /**
     * Get the working directory under javax.servlet.context.tempdir.
     *
     *
     * @param context servlet context
     * @param serverName server name
     * @param dirsToCreate subdirs to create
     * @param log logger
     * @param logging log levels
     * @return resolved path
     * @throws WorkingDirectoryException if problem resolving
     */
    public static final File createServletWorkingDirectory(ServletContext context, String serverName, String dirsToCreate, jiLogger log, boolean logging) throws WorkingDirectoryException {
        // log it.
        boolean dolog = (log != null && logging);
        if (dolog) {
            String subdirLog = "";
            if (dirsToCreate != null && dirsToCreate.length() > 0) {
                subdirLog = " and subdirs " + dirsToCreate;
            }
            log.log("Request to find temporary servlet directory" + subdirLog);
        }

        // A missing attribute is an error. A directory that does not exist yet is only logged and
        // left for createWorkingDirectory to create.
        File projectBase = (File) context.getAttribute("javax.servlet.context.tempdir");
        if (projectBase == null) {
            if (log != null) log.log("Servlet working directory is invalid");
            throw new WorkingDirectoryException("Problem determining the servlet working directory");
        } else {
            if (dolog) {
                log.log("Retrieved javax.servlet.context.tempdir: " + projectBase);
            }
            try {
                // test read
                if (!projectBase.exists()) {
                    if (log != null) log.log("Servlet working directory " + projectBase + " from attribute 'javax.servlet.context.tempdir' does not yet exist");
                }

            } catch (SecurityException e) {
                if (log != null) log.log("Servlet working directory " + projectBase + " from attribute 'javax.servlet.context.tempdir' cannot be accessed due to security problem: " + e.getMessage());
            }
        }
        // Files always go under v1files, with dirsToCreate nested below it. For example, "cache"
        // becomes "v1files/cache".
        String withSpace = "v1files";
        // this is just the dir where the viewone files go

        if (dirsToCreate != null && dirsToCreate.length() > 0) {
            withSpace += "/" + dirsToCreate;
        }
        // Creates the base and subdirectories as needed and runs the write test. It throws instead
        // of returning null.
        File tempdir = ServerPaths.createWorkingDirectory(serverName, projectBase, withSpace, log, logging);
        if (dolog) {
            log.log("Temporary directory result " + tempdir);
        }
        return tempdir;
    }
    /**
     * Majik method that takes a file name that could be either
     * relative to webapp root, absolute, or otherwise, and resolve the url correctly
     * If as a relative path to the webapp, then we can either start with a / or not, both
     * are allowed.
     * @param filename
     * @param context
     * @param log
     * @param logging
     * @param mustBeFile
     * @param mustExist
     * @param fileType
     * @return file it resolved
     * @throws WorkingDirectoryException
     */
    public static File resolveServletFile(String filename, ServletContext context, jiLogger log, boolean logging, boolean mustBeFile, boolean mustExist, String fileType) throws WorkingDirectoryException {
        File file = null;
        URL resource  = resolveServletUrl(filename, context, log, logging, mustBeFile, mustExist, fileType);
        if (resource != null) {
            // Only file: URLs become a File. A resource inside a jar, or any other protocol,
            // yields null.
            if (resource.getProtocol().equals("file")) {
                file = new File(resource.getFile());
            }
        }
        return file;
    }

    /**
     * Majik method that takes a file name that could be either
     * relative to webapp root, absolute, or otherwise, and resolve the url correctly
     * If as a relative path to the webapp, then we can either start with a / or not, both
     * are allowed.
     *
     * @param filename
     * @param context
     * @param log
     * @param logging
     * @param mustBeFile
     * @param mustExist
     * @param fileType
     * @return URL it resolved else null
     * @throws WorkingDirectoryException
     */
    public static URL resolveServletUrl(String filename, ServletContext context, jiLogger log, boolean logging, boolean mustBeFile, boolean mustExist, String fileType) throws WorkingDirectoryException {
        boolean dolog = (log != null && logging);
        String text = fileType + ": ";
        URL url  = null;
        if (filename != null) {
            if (dolog) {
                log.log(text + "path to resolve: " + filename);
            }
            // Normalized before the absolute check, so the check and all later lookups see the
            // normalized form.
            filename = PathUtils.normalize(filename, false);
            // could be absolute.. could be relative
            File file = new File(filename);
            try {
                if (file.isAbsolute()) {
                    url  = file.toURL();
                    if (dolog) {
                        log.log(text + "testing absolute path " + url);
                    }
                    // Runs after the URL is built, so a rejected path throws instead of returning
                    // a URL.
                    ServerPaths.validatePath(file, mustBeFile, mustExist);
                    if (dolog) {
                        log.log(text + "set absolute path");
                    }
                } else {
                    // check webapp.. paths are always unix/linux like.
                    String realpath = context.getRealPath(filename);
                    // getRealPath is null when the content is not on the file system. The
                    // container URL is then used without validatePath and may itself be null.
                    if (realpath == null) {
                        if (dolog) {
                            log.log(text + "testing web app resource path");
                        }
                        // relative path to the webapp.. could start with a '/' or not
                        if (!filename.startsWith("/")) filename = "/" + filename;
                        // ServletContext.getResource needs a leading slash, so "conf/a.txt" is
                        // looked up as "/conf/a.txt".
                        url = context.getResource(filename);
                        if (dolog) {
                            log.log(text + "set to web app resource path");
                        }
                    } else {
                        file = new File(realpath);
                        url = file.toURL();
                        if (dolog) {
                            log.log(text + "testing relative path " + url);
                        }
                        ServerPaths.validatePath(file, mustBeFile, mustExist);
                        if (dolog) {
                            log.log(text + "set relative path");
                        }
                    }
                }
            } catch (MalformedURLException e) {
                // Unlike the guarded messages above, this call and the two below need a non-null
                // log.
                log.log(null, e);
                throw new WorkingDirectoryException(e.toString());
            }
            if (url == null) {
                log.log(text + "No path!!!");
            } else {
                log.log(text + "set to " + url.toString());
            }
        }
        return url;
    }

    /**
     * Get the working path for this server
     * @param fileProperties
     * @param serverName
     * @param context
     * @param log
     * @param logging
     * @return working path specification
     */
    public final static String getWorkingPath(Properties fileProperties, String serverName, ServletContext context, jiLogger log, boolean logging) throws WorkingDirectoryException {
        // An empty workingPath selects the servlet temp area. A relative one resolves against the
        // webapp root.
        String workingPath = ServerProperties.getString(fileProperties, "workingPath", null);
        File workingDirectory = null;
        if (StringUtils.isEmpty(workingPath)) {
            log.log("No workingPath specified, using Servlet temporary area");
            workingDirectory = createServletWorkingDirectory(context, serverName, null, log, logging);
            if (workingDirectory == null) {
                log.log("Could not determine workingPath automatically, the \"workingPath\" parameter in the properties file can be used as an alternative");
            }
        } else {
            log.log("Using workingPath specified in the properties file: " + workingPath);
            // The path need not exist at this point, but canonicalWorkingPath later needs an
            // existing writable directory. A non-file URL gives null and ends in the exception
            // below.
            workingDirectory = resolveServletFile(workingPath, context, log, logging, false, false, "Working Path");
        }
        String cwp = null;
        if (workingDirectory != null) {
            cwp = ServerPaths.canonicalWorkingPath(workingDirectory, serverName, log);
            if (cwp != null) {
                log.log("Working path  is " + cwp);
            }
        }
        if (cwp == null) {
            throw new WorkingDirectoryException("Could not resolve working path");
        }
        return cwp;
    }
    /**
     * Find the properties file corresponding to this server.
     * @param liveConfig
     * @param contextPropertyName
     * @param signatureFileVersionPath
     * @param context
     * @param log
     * @param logging
     * @return the location of the properties file within the servlet context
     */
    public final static String findPropertiesFile(ConfigWrapper liveConfig, String contextPropertyName, String signatureFileVersionPath, ServletContext context, jiLogger log, boolean logging) {
        // Order: an absolute properties name is returned outright. A relative one joins the
        // context-parameter directory. Without a name, signatureFileVersionPath is looked up under
        // that directory or WEB-INF.
        File directory = null;
        // 1. get WEB-INF location from context - optional.. default is WEB-INF.         
        if (!StringUtils.isEmpty(contextPropertyName)) {
            log.log("Retrieving config dir via context key: " + contextPropertyName);
            String dir = context.getInitParameter(contextPropertyName);
            log.log("Retrieving config from dir: " + dir);
            if (!StringUtils.isEmpty(dir))  {
                directory = new File(dir);
            }
        }
        // 2. get the properties file name from the configuration - optional
        String properties = liveConfig.getInitParameter("properties");
        if (!StringUtils.isEmpty(properties)) {
            File config = new File(properties);
            // Names returned from this branch are not checked for existence.
            if (config.isAbsolute() || directory == null) {
                return properties;
            } else {
                directory = new File(directory, properties);
                return directory.getPath();
            }
        } else {
            properties = signatureFileVersionPath;
        }
        // failing anything else, use WEB-INF
        if (directory == null && context != null) {
            directory = new File("WEB-INF");
        }
        // For example, "x.properties" with no context directory becomes WEB-INF/x.properties, with
        // the platform separator.
        directory = new File(directory, properties);
        try {
            // Only existence as a file matters here. The resolved URL is only checked for null and
            // the relative path is returned, or null if it was not found.
            if (resolveServletUrl(directory.getPath(), context, log, logging, true, true, "Property file") == null) {
                log.log("Property file could not be found: " + directory);
                directory = null;
            }
        } catch (WorkingDirectoryException e) {
            log.log("Property file could not be found: " + directory);
            directory = null;
        }
        return directory == null ? null : directory.getPath();
    }
}
