/*
 * Finds, creates and checks server working directories, and locates resource jars through
 * signature resources under ji/server/resources on the class path. resolveWorkingPath uses a
 * configured path or builds a subdirectory under java.io.tmpdir with createWorkingDirectory.
 * canonicalWorkingPath then checks that the directory is writable, registers the server with
 * ServerInstances and WorkingFiles, and empties its working files. findResourceUrl and
 * getResourceBasePath find a "<jar base>.v1" resource and cut that name off the URL to get the
 * resource base. Several methods write and delete probe files on disk.
 */
package ji.server.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import ji.io.WorkingFiles;
import ji.logging.jiLogger;
import ji.server.util.cl.WorkingDirectoryException;
import view.util.ServerInstances;
import startji.io.Directories;
import startji.util.FileNames;
import startji.util.StringUtils;

/**
 * Utility class containing static helper methods for grabbing server-side paths. Some of them
 * may write files to disk.
 */
public class ServerPaths  {

    /**
     * Resolve the working directory from the given path specification.
     *
     * @param workingPathProp value of the pathspec in the workingPath prop in server properties file
     * @param serverName server name
     * @param log logger
     * @param logging log levels
     * @return resolved path
     * @throws WorkingDirectoryException if problem resolving
     */
    public static String resolveWorkingPath(String  workingPathProp,  String serverName, jiLogger log, boolean logging) throws WorkingDirectoryException {
        File projectBase = null;
        if (StringUtils.isEmpty(workingPathProp)) {
           // With no configured path, the server name is used as the subdirectory name, so a
           // server named s1 gets <tmpdir>/s1.
           projectBase = createWorkingDirectory(serverName, new File(System.getProperty("java.io.tmpdir")), serverName, log, logging);
        } else {
            // use the one supplied (whether it exists or not)
            projectBase = new File(workingPathProp);
        }
        // This call does more than compute a path: it registers the server and empties its working
        // files. Here log must not be null, unlike in createWorkingDirectory.
        String cwp = canonicalWorkingPath(projectBase, serverName, log);
        log.log("Working path is " + cwp);
        return cwp;
    }

    /**
     * Make sure the given directory, plus any subdirectories, exists and can be written to.
     *
     * @param serverName
     * @param prefixPath  pathspec  (eg c:\tmp) - required
     * @param dirsToCreate  if any subdirs to create
     * @param logger
     * @param logging
     * @return File representation of this directory
     * @throws WorkingDirectoryException  - if it cannot be used
     */
    public final static File createWorkingDirectory(String serverName, File prefixPath, String dirsToCreate, jiLogger logger, boolean logging) throws WorkingDirectoryException {
        File workingDir = null;
        // log it.
        boolean dolog = (logger != null && logging);
        if (dolog) {
            String subdirLog = "";
            if (dirsToCreate != null && dirsToCreate.length() > 0) {
                subdirLog = " and subdirs " + dirsToCreate;
            }
            logger.log("Request to find temporary directory with " + prefixPath + subdirLog);
        }
        if (prefixPath != null) {
            try {
                // Existence alone is accepted here. A path that is a plain file is not rejected at
                // this point, and fails later at the write probe.
                if (prefixPath.exists()) {
                    if (dolog) logger.log("Path " + prefixPath + " already exists");
                    workingDir = prefixPath;
                } else {
                    // try to create it
                    if (dolog) logger.log("Path " + prefixPath + " does not exist, attempting to create it");
                    try {
                        // mkdirs can return false even when the directory ends up existing, for
                        // example if it was created at the same moment. So the result is checked
                        // again with exists() rather than trusted.
                        if (prefixPath.mkdirs()) {
                            if (dolog) logger.log("Successful creation of " + prefixPath);
                        }
                    } catch (SecurityException e) {
                        if (logger != null) logger.log("Unable to create path " + prefixPath.getAbsolutePath() + " due to security problem: " + e.getMessage());
                    }
                    if (prefixPath.exists()) {
                        workingDir = prefixPath;
                    } else {
                        if (logger != null) logger.log("Path " + prefixPath + " does not exist, and creation failed");
                    }
                }
            } catch (SecurityException e) {
                if (logger != null) logger.log("Unable to use path due to security problem: " + e.getMessage());
            }
            // workingDir is still null both when creation failed and when a SecurityException was
            // caught, and each case ends in this exception.
            if (workingDir == null) {
                if (logger != null) logger.log("Temporary directory " + prefixPath + " cannot be used");
                throw new WorkingDirectoryException("Temporary path is invalid");
            }
            // if we haver a subdirectory to create on top of this, do it
            if (dirsToCreate != null && dirsToCreate.length() > 0) {
                if (dolog) logger.log("Creating subdirs " + dirsToCreate);
                // dirsToCreate may be a nested relative path such as v1files/sub, which mkdirs
                // creates in one call.
                workingDir = new File(workingDir, dirsToCreate);
                try {
                    if (!workingDir.exists()) {
                        if (!workingDir.mkdirs()) {
                            boolean created = false;
                            try {
                                // Directories.create is the fallback when mkdirs fails. Only when
                                // it also returns false or throws is the method stopped.
                                created = Directories.create(workingDir.getAbsolutePath(), serverName);
                            } catch (Exception ex) {
                                if (dolog) logger.log("Unable to create subdir problem: " + ex.getMessage());
                            }
                            if (!created) {
                                if (logger != null) logger.log("Unable to create temporary path sub dir: " + workingDir);
                                throw new WorkingDirectoryException("Unable to create temporary path sub directory");
                            }
                        }
                    } else {
                        if (dolog) logger.log("Subdirs already exist");
                    }
                } catch (SecurityException e) {
                    // A SecurityException here is only logged, and the write probe below then
                    // decides whether the directory is usable.
                    if (logger != null) logger.log("Unable to use path due to security problem: " + e.getMessage());
                }
            }
            // test write access and clean
            if (dolog) {
                logger.log("Got temporary directory: " + workingDir);
                logger.log("Testing write permission");
            }
            File tempFile = null;
            try {
                try {
                    // The probe file is named writetest, then generated digits, then tmp, inside
                    // the target directory. Creating it proves write access, and an IOException is
                    // turned into WorkingDirectoryException.
                    tempFile = File.createTempFile("writetest", "tmp", workingDir);
                    if (!tempFile.exists()) {
                        if (logger != null) logger.log("Temporary directory is not writable");
                        throw new WorkingDirectoryException("Temporary path is not writable");
                    } else {
                        if (dolog) logger.log("Successful write test in " + workingDir);                    }
                } catch (IOException e) {
                    if (logger != null) logger.log("Can't create test write file in temporary directory " + e.getMessage());
                    throw new WorkingDirectoryException("Temporary directory is not writable");
                }
            } finally {
                // This runs even when the write test threw. A failed delete is only logged, but a
                // SecurityException on delete throws, which replaces any exception already in
                // flight.
                if (tempFile != null) {
                    try {
                        if (!tempFile.delete()) {
                            if (logger != null) logger.log("Unable to delete test write file in temporary directory");                       }
                    } catch (SecurityException e) {
                        if (logger != null) logger.log("Unable to delete test write file in temporary directory due to security exception");
                        throw new WorkingDirectoryException("Temporary directory is not fully writable (deletion)");
                    }
                }
            }
        } else {
            // A null prefixPath gets no default: it is always rejected.
            if (logger != null)    logger.log("Invalid working path request supplied");
            throw  new WorkingDirectoryException("Invalid working path specified.");
        }
        return workingDir;
    }

    /**
     * Returns null when the signature resource is absent; the caller owns the stream and must
     * close it. loader must not be null.
     */
    public final static InputStream openSignatureStream(ClassLoader loader) {
        return loader.getResourceAsStream("ji/server/resources/" + FileNames.getSignatureName());
    }

    /**
     * Throws instead of returning null, and the exception carries the signature name so the caller
     * can report which jar is missing.
     */
    public final static URL findResourceUrl(String resourceJarName, ClassLoader loader, jiLogger logger, boolean logging) throws ResourceNotFoundException {
        String pathToResources = getSignatureFileName(resourceJarName);
        URL resourceURL = loader.getResource("ji/server/resources/" + pathToResources);
        if (resourceURL != null) {
            if (logger != null && logging) {
                logger.log("Jar File Location = " + pathToResources);
                logger.log("Resource location = " + resourceURL.toExternalForm());
                logger.log("Resource file = " + resourceURL.getFile());
                logger.log("Protocol = " + resourceURL.getProtocol());                    }
        } else {
            if (logger != null && logging) {
                logger.log("Failed to extract resources:  missing signature file - " + pathToResources);
            }
            throw new ResourceNotFoundException(pathToResources);
        }
        return resourceURL;
    }

    public final static String getResourceBasePath(String resourceJarName, jiLogger logger, boolean logging) throws ResourceNotFoundException {
        // Classes from the bootstrap loader, String among them, usually report a null loader, so
        // in practice the thread context loader is used.
        ClassLoader loader = String.class.getClassLoader();
        if (loader == null) loader= Thread.currentThread().getContextClassLoader();
        URL resourceURL = findResourceUrl(resourceJarName, loader, logger, logging);
        // strip off the signature file name
        String resourcePath = UrlCodec.decodeWithPlus(resourceURL.toExternalForm());
        String sigFile = getSignatureFileName(resourceJarName);
        resourcePath =  resourcePath.substring(0, resourcePath.length() - sigFile.length());
        return resourcePath;
    }

    public final static String getSignatureFileName(String serverJarName) {
        // The name must contain ".jar", otherwise indexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException. The first ".jar" found is used, so a.jar.jar gives
        // a.v1.
        String baseJarName = serverJarName.substring(0, serverJarName.indexOf(".jar"));
        StringBuilder buf = new StringBuilder();
        buf.append(baseJarName).append(".").append("v1");
        return buf.toString();
    }

    /*
     * Test that this file is valid and exists or doesnt exist
     */
    public static void validatePath(File file, boolean expectFile, boolean requireExist) throws WorkingDirectoryException {
        String error = null;
        // requireExist governs only the missing case: a missing path passes when it is false. An
        // existing path of the wrong kind fails in either case.
        if (requireExist && !file.exists()) {
            if (expectFile) {
                error = "File not found: " + file.getAbsolutePath();
            } else {
                error = "Directory not found: " + file.getAbsolutePath();
            }
        }
        if (error == null && file.exists()){
            if (expectFile && !file.isFile()) {
                error = file.getAbsolutePath() + " is not a file.";
            } else if (!expectFile && file.isFile()) {
                error = file.getAbsolutePath() + " is a file when it should be a directory.";
            }
        }
        if (error != null) {
            throw new WorkingDirectoryException(error);
        }
    }

    /**
     * Return the actual canonical path (if it can be resolved) .. this is the safest way to represent the directory
     * with drive if windows etc. The working files in the directory are emptied.
     * @param projectBase
     * @param serverName
     * @param log
     * @return the canonical working path
     */
    public final static String canonicalWorkingPath(File projectBase, String serverName, jiLogger log) throws WorkingDirectoryException {
        String cwp = null;
        if (projectBase != null) {
            try {
                cwp = projectBase.getCanonicalPath();
            } catch (IOException e) {
                // If the canonical form cannot be resolved, the absolute path is used instead.
                cwp = projectBase.getAbsolutePath();
            }
        }
        // This check runs on projectBase itself. A null projectBase is rejected here with a
        // message, before getAbsolutePath below is called on it.
        String result = checkWritableDirectory( "workingPath", projectBase);
        if ( result != null) {
            throw new WorkingDirectoryException(result);
        }
        ServerInstances.register(serverName, false, false, true, null);
        // The anonymous FileOperations acts on the parent argument in each method. isLocked always
        // reports false and release does nothing.
        WorkingFiles.register(serverName, projectBase.getAbsolutePath(), "viewone", false, false, new WorkingFiles.FileOperations() {

            @Override
            public boolean createDirectories(String parent, String subdir) throws java.io.IOException {
                return new File(parent).mkdirs();
            }

            @Override
            public boolean isDirectory(String parent, String fileName) throws java.io.IOException {
                return new File(parent).isDirectory();
            }

            @Override
            public boolean isLocked(String parent) {
                return false;
            }

            @Override
            public boolean exists(String parent, String fileName) {
                return new File(parent).exists();
            }

            @Override
            public void release(String parent) {
            }

            @Override
            public boolean remove(String statusFileDir, String jobToken, boolean checkForValues) throws java.io.IOException {
                // remove passes statusFileDir as the parent, so delete works on that path itself.
                return delete(statusFileDir, jobToken);
            }

            public boolean delete(String parent, String fileName) throws java.io.IOException {

                return new File(parent).delete();
            }

        });
        // The same serverName used in register finds the entry just added.
        WorkingFiles dir = WorkingFiles.get(serverName);
        log.log("Emptying working files from " + dir.getPath());
        // Working files are emptied on every call, not only the first one.
        dir.clear();
        return cwp;
    }

    /**
     * Returns null when dir is an existing, writable directory; otherwise it returns a message
     * naming propertyName. The checks themselves never throw.
     */
    public final static String checkWritableDirectory( String propertyName, File dir) {
        String result = null;
        if (dir == null) {
            result = "The " + propertyName + " parameter must point to a valid directory.";
        } else {
            if (!dir.exists()) {
                result = "The " + propertyName + " parameter must point to a valid directory that exists.";
            } else {
                if (dir.isDirectory()) {
                    // can write to it?
                    long num = (long) (Math.random() * 1000) + System.currentTimeMillis();
                    File temp = new File(dir, "writetest-" + num);
                    // write test
                    try {
                        if (!temp.createNewFile()) {
                            result = "The " + propertyName + " parameter must point to a directory that is writable";                     } else {
                            temp.delete();
                        }
                    } catch (Exception ex) {
                        result = "The " + propertyName + " parameter must point to a directory that is writable";
                    }
                } else {
                    result = "The " + propertyName + " parameter must point to a valid directory, not a file.";
                }
            }
        }
        return result;
    }


}
