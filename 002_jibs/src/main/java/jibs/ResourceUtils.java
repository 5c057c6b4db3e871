package jibs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import ji.logging.jiLogger;
import ji.server.util.cl.WorkingDirectoryException;

/**
 * Helpers to locate versioned resources on the classpath and to prepare writable working
 * directories.
 */
public class ResourceUtils {
    /**
     * Ensures the given directory (and optional sub path) exists and is writable.
     *
     * @return the usable directory
     * @throws WorkingDirectoryException if the directory cannot be used
     */
    public static final File ensureWorkingDirectory(String workingPathArg, File temporaryDirectory, String subPath, jiLogger logger, boolean fDebug) throws WorkingDirectoryException {

        // Debug messages need both a logger and fDebug; error messages only need a logger.
        boolean fVerbose = ((logger != null) && fDebug);
        if (fVerbose) {
            String extra = "";
            if (subPath != null && subPath.length() > 0) {
                extra = " and subdirs " + subPath;
            }
            logger.log("Request to find temporary directory with " + temporaryDirectory + extra);
        }

        File tmpPath = null;
        // A null directory skips all of this and throws from the else branch at the end.
        if (temporaryDirectory != null) {
            // path defined
            try {
                if (temporaryDirectory.exists()) {
                    if (fVerbose) {
                        logger.log("Path " + temporaryDirectory + " already exists");
                    }
                    tmpPath = temporaryDirectory;
                } else {
                    if (fVerbose) {
                        logger.log("Path " + temporaryDirectory + " does not exist, attempting to create it");
                    }

                    // not present - try to create it
                    try {
                        if (temporaryDirectory.mkdirs()) {
                            if (fVerbose) {
                                logger.log("Successful creation of " + temporaryDirectory);
                            }
                        }
                    } catch (SecurityException se) {
                        if (logger != null) {
                            logger.log("Unable to create path " + temporaryDirectory.getAbsolutePath() + " due to security problem: " + se.getMessage());
                        }
                    }

                    // The mkdirs result alone does not decide; this exists check does, so a
                    // directory created meanwhile by someone else is accepted.
                    if (temporaryDirectory.exists()) {
                        tmpPath = temporaryDirectory;
                    } else {
                        if (logger != null) {
                            logger.log("Path " + temporaryDirectory + " does not exist, and creation failed");
                        }
                    }
                }
            } catch (SecurityException se) {
                if (logger != null) {
                    logger.log("Unable to use path due to security problem: " + se.getMessage());
                }
            }

            // Every failure above, including a SecurityException, arrives here with tmpPath still
            // null.
            if (tmpPath == null) {
                if (logger != null) {
                    logger.log("Temporary directory " + temporaryDirectory + " cannot be used");
                }
                throw new WorkingDirectoryException("Temporary path is invalid");
            }

            if (subPath != null && subPath.length() > 0) {
                if (fVerbose) {
                    logger.log("Creating subdirs " + subPath);
                }
                // subPath may hold several levels, for example "v1files/cache", created in one
                // mkdirs call.
                tmpPath = new File(tmpPath, subPath);

                // make sure the sub path exists
                try {
                    if (!tmpPath.exists()) {
                        // When plain mkdirs fails, WorkingDirectories.create is tried with
                        // workingPathArg. Only its false result or exception makes this throw.
                        if (!tmpPath.mkdirs()) {
                            boolean made = false;
                            try {
                                made = WorkingDirectories.create(tmpPath.getAbsolutePath(), workingPathArg);
                            } catch (Exception e) {
                            	if (fVerbose) {
                                    logger.log("Unable to create subdir problem: " + e.getMessage());
                                }
                            }
                            if (!made) {
                                if (logger != null) {
                                    logger.log("Unable to create temporary path sub dir: " + tmpPath);
                                }
                                throw new WorkingDirectoryException("Unable to create temporary path sub directory");
                            }
                        }
                    } else {
                        if (fVerbose) {
                            logger.log("Subdirs already exist");
                        }
                    }
                } catch (SecurityException se) {
                    if (logger != null) {
                        logger.log("Unable to use path due to security problem: " + se.getMessage());
                    }
                }
            }

            if (fVerbose) {
                logger.log("Got temporary directory: " + tmpPath);
            }

            if (fVerbose) {
                logger.log("Testing write permission");
            }

            // check if it exists and is writeable
            File testFile = null;
            try {
                // The write test creates a real temp file named "writetest…tmp" in tmpPath. An
                // IOException means the directory is not writable.
                try {
                    testFile = File.createTempFile("writetest", "tmp", tmpPath);
                    if (!testFile.exists()) {
                        if (logger != null) {
                            logger.log("Temporary directory is not writable");
                        }
                        throw new WorkingDirectoryException("Temporary path is not writable");
                    }
                    if (fVerbose) {
                        logger.log("Successful write test in " + tmpPath);
                    }
                } catch (IOException e) {
                    if (logger != null) {
                        logger.log("Can't create test write file in temporary directory " + e.getMessage());
                    }
                    throw new WorkingDirectoryException("Temporary directory is not writable");
                }
            } finally {
                // A failed delete is only logged, but a SecurityException throws. Being thrown
                // from finally, it replaces any exception from the write test.
                try {
                    if (testFile != null) {
                        if (!testFile.delete()) {
                            if (logger != null) {
                                logger.log("Unable to delete test write file in temporary directory");
                            }
                            // failing to delete the test file is tolerated
                        }
                    }
                } catch (SecurityException se) {
                    // cannot delete - report it
                    if (logger != null) {
                        logger.log("Unable to delete test write file in temporary directory due to security exception");
                    }
                    throw new WorkingDirectoryException("Temporary directory is not fully writable (deletion)");
                }
            }
        } else {
            if (logger != null) {
                logger.log("Invalid working path request supplied");
            }
            throw new WorkingDirectoryException("Invalid working path specified.");
        }

        return tmpPath;
    }

    /*
     * RESOURCE PATH - methods to locate the resources
     */
    static final String RESOURCE_PATH = "ji/server/resources";
    /**
     * Suffix used by toVersionedName. RESOURCE_PATH is the folder inside the archive, and is also
     * searched for in URLs to cut off jar parts.
     */
    static final String VERSION = "v1";

    /**
     * Open a resource stream
     *
     * @param classLoader the class loader to search
     * @return the stream, or null if the resource is not present
     */
    public static final InputStream openResourceStream(ClassLoader classLoader) {
        // Presence of the marker under RESOURCE_PATH is what counts as the archive being on the
        // classpath.
        return classLoader.getResourceAsStream(RESOURCE_PATH + "/" + ResourceMarker.getName());
    }

    /**
     * Return the URL for a resource in the specified jar.
     *
     * @param jarName
     * @param classLoader
     * @param logger
     * @param fDebug
     * @throws ResourceNotFoundException if the versioned resource is not found
     */
    public static final URL getResourceUrl(String jarName, ClassLoader classLoader, jiLogger logger, boolean fDebug) throws ResourceNotFoundException {
        URL url;
        // Lookup is by versioned name, for example "server.jar" is looked up as
        // "ji/server/resources/server.v1".
        String versionJar = toVersionedName(jarName);
        url = classLoader.getResource(RESOURCE_PATH + "/" + versionJar);
        if (url == null) {
            if (logger != null && fDebug) {
                logger.log("Failed to extract resources:  missing signature file - " + versionJar);
            }
            throw new ResourceNotFoundException(versionJar);
        } else {
            if (logger != null && fDebug) {
                logger.log("Jar File Location = " + versionJar);
                logger.log("Resource location = " + url.toExternalForm());
                logger.log("Resource file = " + url.getFile());
                logger.log("Protocol = " + url.getProtocol());
            }
        }
        return url;
    }

    /**
     * Extracts the base part of an external form URL, that is, the string
     * representation of the resources bundled within the server.jar resources,
     * removing the portion related to the jar resource itself
     *
     * @param jarName
     * @param logger
     * @param fDebug
     */
    public static final String getJarBaseLocation(String jarName, jiLogger logger, boolean fDebug) throws ResourceNotFoundException {
        // String is loaded by the bootstrap loader, which is null on standard JVMs, so the thread
        // context loader is normally used.
        ClassLoader classLoader = String.class.getClassLoader();
        if (classLoader == null) {
            classLoader = Thread.currentThread().getContextClassLoader();
        }
        URL url = null;
        url = getResourceUrl(jarName, classLoader, logger, fDebug);
        String location = UrlCodec.urlDecode(url.toExternalForm());
        String versionJar = toVersionedName(jarName);
        // The versioned name is cut off the decoded URL. Example:
        // "jar:file:/a/s.jar!/ji/server/resources/s.v1" becomes
        // "jar:file:/a/s.jar!/ji/server/resources/".
        int length = location.length() - versionJar.length();
        return location.substring(0, length);
    }

    /**
     * Create a versioned jar name by replacing the ".jar" suffix and
     * everything after it with the version suffix.
     *
     * @param shortName the regular name of the jar
     */
    public static final String toVersionedName(String shortName) {
        StringBuilder sb = new StringBuilder();
        // shortName must contain ".jar", or substring throws StringIndexOutOfBoundsException.
        // Everything from the first ".jar" is dropped: "x.jar.pack" gives "x.v1".
        sb.append(shortName.substring(0, shortName.indexOf(".jar")));
        sb.append(".").append(VERSION);
        return sb.toString();
    }

    /**
     * Check the indicated path is a file/directory as required
     * @param path the path to test
     * @param expectFile indicates a file is expected (true) or a directory (false)
     * @param mustExist indicates if it must exist
     * @throws WorkingDirectoryException if the path is wrong in some way
     */
    public static void checkPathType(File path, boolean expectFile, boolean mustExist) throws WorkingDirectoryException {
        String message = null;
        // When mustExist is false, a missing path passes without error.
        if (mustExist && !path.exists()) {
            if (expectFile) {
                message = "File not found: " + path.getAbsolutePath();
            } else {
                message = "Directory not found: " + path.getAbsolutePath();
            }
        }
        // For directories only regular files are rejected, so any other existing entry passes.
        if (message == null && path.exists()) {
            if (expectFile) {
                if (!path.isFile()) {
                    message = path.getAbsolutePath() + " is not a file.";
                }
            } else {
                if (path.isFile()) {
                    message = path.getAbsolutePath() + " is a file when it should be a directory.";
                }
            }
        }
        if (message != null) {
            throw new WorkingDirectoryException(message);
        }
    }

    /**
     * Get the canonical version of the working path, after validating it,
     * registering it as the file transfer area and emptying its working files.
     * @param workingPath
     * @return the canonical version of the working path
     * @throws WorkingDirectoryException if the working path is invalid
     */
    public static final String canonicalWorkingPath(File workingPath, String workingPathArg, jiLogger logger) throws WorkingDirectoryException {
        // Canonicalization falls back to the absolute path on IOException. It runs before
        // validation, so a null path is only reported by validateWorkingDir.
        String workingPathCanonical = null;
        if (workingPath != null) {
            try {
                workingPathCanonical = workingPath.getCanonicalPath();
            } catch (IOException e) {
                workingPathCanonical = workingPath.getAbsolutePath();
            }
        }

        String msg = validateWorkingDir("workingPath", workingPath);
        if (msg != null) {
            throw new WorkingDirectoryException(msg);
        }
        WorkingAreaConfig.setup(workingPathArg, false, false, true, null);
        // Registered under workingPathArg, the same key used by FileTransferArea.get below. All
        // operations use the local File API: isRemote is always false, release does nothing, and
        // delete ignores recurse and connectorId.
        FileTransferArea.register(workingPathArg, workingPath.getAbsolutePath(), "viewone", false, false, new FileTransferArea.FileOperations() {
            public boolean makeDirectories(String dirName, String command) throws IOException {
                boolean made = false;
                // use Java File API
                File path = new File(dirName);
                made = path.mkdirs();
                return made;
            }

            public boolean isDirectory(String fileName, String command) throws IOException {
                File path = new File(fileName);
                return path.isDirectory();
            }

            public boolean isRemote(String fileName) {
                return false;
            }

            public boolean exists(String fileName, String connectorId) {
                File path = new File(fileName);
                return path.exists();
            }

            @Override
            public void release(String fileName) {
                // do nothing
            }                

            public boolean delete(String filename, String connectorId, boolean recurse) throws IOException {
                return deleteFile(filename, connectorId);
            }

            public boolean deleteFile(String filename, String connectorId) throws IOException {
                File path = new File(filename);
                return path.delete();
            }                
        });

        FileTransferArea area = FileTransferArea.get(workingPathArg);

        // now empty the working files
        if (logger != null) {
            logger.log("Emptying working files from " + area.getDirectory());
        }
        // Runs on every call, so each resolution of the working path empties the area again.
        area.empty();

        return workingPathCanonical;
    }

    /**
     * Check that the directory exists and is writable
     * @param name the parameter name used in the message
     * @param dirToTest the directory to test
     * @return an error message, or null if the directory is usable
     */
    public static final String validateWorkingDir(String name, File dirToTest) {
        String msg = null;

        if (dirToTest == null) {
            msg = "The " + name + " parameter must point to a valid directory.";
        } else if (!dirToTest.exists()) {
            msg = "The " + name + " parameter must point to a valid directory that exists.";
        } else if (!dirToTest.isDirectory()) {
            msg = "The " + name + " parameter must point to a valid directory, not a file.";
        } else {
            // check that you can write to it
            long time = (long) (Math.random() * 1000) + System.currentTimeMillis();
            // Adding a random offset to the time makes a name clash less likely. A clash makes
            // createNewFile return false and the directory is reported as not writable.
            File testFile = new File(dirToTest, "writetest-" + time);
            boolean created = false;
            try {
                created = testFile.createNewFile();
                if (created) {
                    // The delete result is ignored; only creation decides writability.
                    testFile.delete();
                }
            } catch (Exception e) {
                created = false;
            }
            if (!created) {
                msg = "The " + name + " parameter must point to a directory that is writable";
            }
        }
        return msg;
    }

    /**
     * Resolve the path string to its actual File object
     *
     * @param workingPath
     * @param logger
     * @param fDebug
     */
    public static String resolveWorkingPath(String workingPath, String workingPathArg, jiLogger logger, boolean fDebug) throws WorkingDirectoryException {
        File temporaryDirectory = new File(System.getProperty("java.io.tmpdir"));
        File workingPathFile = null;
        if (StringUtil.isEmpty(workingPath)) {
            // no path defined
            workingPathFile = ensureWorkingDirectory(workingPathArg, temporaryDirectory, workingPathArg, logger, fDebug);
        } else {
            workingPathFile = new File(workingPath);
        }

        // validate the path and resolve it to its canonical form
        workingPath = ResourceUtils.canonicalWorkingPath(workingPathFile, workingPathArg, logger);
        if (logger != null) {
            logger.log("Working path is " + workingPath);
        }

        return workingPath;
    }
}
