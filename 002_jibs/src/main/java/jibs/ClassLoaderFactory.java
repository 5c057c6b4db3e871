package jibs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

import ji.logging.jiLogger;

/**
 * The {@code ClassLoaderFactory} creates the shared {@code EmbeddedClassLoader} that loads
 * classes from the application jars and from embedded jars extracted to a working directory.
 */
public class ClassLoaderFactory {
    /** So that only one classLoader object is instantiated. */
    private static Object lock = new Object();

    /** The shared classLoader, created on first use. */
    private static volatile ClassLoader classLoader = null;

    /**
     * Create the shared classLoader if it does not exist yet.
     *
     * @param parent the parent classloader.
     * @param builder the contents of the classpath.
     * @param overridden names of jars whose classes are to be loaded from the parent classloader.
     * @param extractDir the location to store the extracted jars.
     * @param logger responsible for all the output logging.
     * @param debug if true then debug messsages will be output.
     * @param logExceptions if true then exceptions will be logged too.
     * @param loaderName the nme of the loader.
     * @return the classloader, or null if it could not be created.
     */
    public static final ClassLoader createClassLoader(    ClassLoader parent, ClassPathBuilder builder, String[] overridden,
                                                        File extractDir, jiLogger logger, boolean debug, boolean logExceptions,
                                                        String loaderName
                                                     ) {
        // The outer check avoids taking the lock once the loader exists. The inner check stops two
        // racing threads from both building one. Later calls return the first loader and ignore
        // all their arguments.
        try {
            if (classLoader == null) {
                synchronized (lock) {
                    if (classLoader == null) {
                        // If the directory cannot be created this throws. The catch below then
                        // logs it and null is returned. classLoader stays null, so a later call
                        // tries again.
                        File extractIn = resolveExtractDir(extractDir, debug, logger);

                        // The builder's jar names become the base locations searched during
                        // extraction. Its parentFirst flag only disables the file-system fallback
                        // there.
                        JarFetcher fetcher = new LoaderCallbacks(logger, debug, logExceptions, loaderName, builder.getJarNames(), builder.isParentFirst());

                        // The loader is always built parent-first, whatever the builder's flag
                        // says.
                        EmbeddedClassLoader cl = new EmbeddedClassLoader(String.class, builder.getJarUrls(), parent, true,fetcher, loaderName);
                        cl.setExtractDir(extractIn);

                        cl.setParentFirst(true);
                        cl.setFullSearch(true);
                        // May be null; EmbeddedClassLoader checks for null before using the list.
                        cl.setParentJarNames(overridden);
                        classLoader = cl;
                    }
                }
            }
        } catch (Exception sx) {
            // Failures are not rethrown, so callers must treat a null result as failure.
            if (logger != null) {
                logger.log("Could not load custom classloader", sx);
            }
        }
        return classLoader;
    }

    /**
     * Get the version specific directory where the jars are extracted, creating it if needed.
     *
     * @param extractDir the base directory for the extracted jars.
     * @param debug if true then the location will be logged.
     * @param logger where the debug information will be sent.
     * @return a {@code File} for the location of the jars.
     * @throws FileNotFoundException if the directory cannot be created.
     */
    private static File resolveExtractDir(File extractDir, boolean debug, jiLogger logger) throws FileNotFoundException {
        // Used when the version cannot be read, so jars are then extracted under extractDir/0.0.0.
        String ver = "0.0.0";
        try {
            Class versionClass = Class.forName("ji.res.jiv2");
            if (versionClass != null) {
                int[] v = Version.readVersions(versionClass);
                // For example v = {2, 1, 4} gives "2.1.4". Fewer than three entries throws, is
                // caught, and leaves "0.0.0".
                ver = "" + v[0] + "." + v[1] + "." + v[2];
            }
        } catch (Exception e) {
            if (logger != null) {
                logger.log("Unable to find version", e);
            }
        }
        File ret = new File(extractDir, ver);
        // mkdirs reports failure only through its return value. The second exists check turns a
        // failure into an exception.
        if (!ret.exists()) {
            ret.mkdirs();
        }
        // Only a directory that really exists is ever returned.
        if (!ret.exists()) {
            throw new FileNotFoundException(ret.getAbsolutePath());
        }
        if (debug && logger != null) {
            logger.log("Location of extracted jars: " + ret.getAbsolutePath());
        }
        return ret;
    }

    /**
     * Copy the jar from the first location that provides it to a local file.
     *
     * @param jarOut the location for the locally extracted jar.
     * @param urlStrings the base locations to retrieve the jar from.
     * @param fallbackToFile if false then the location is also tried as a file path when it cannot be read as a URL.
     * @param logger where the debug information will be sent.
     * @throws IOException if the contents of the jar cannot be extracted to the required local location.
     * @throws FileNotFoundException if the jar could not be found in any location.
     */
    private static void extractJar(File jarOut, String[] urlStrings, boolean fallbackToFile, jiLogger logger) throws IOException, FileNotFoundException {

        // Copy buffer of 1 MiB (1048576 bytes).
        final int SIZE_1M = 1024 * 1024;
        if (logger != null) {
            logger.log("External jar \"" + jarOut.getName() + "\" is to be extracted.");
        }
        boolean found = false;
        // The locations are tried in order. The loop stops at the first one that yields a stream.
        for (int i = 0; i < urlStrings.length && !found; i++) {
            String urlString = urlStrings[i];

            if (!urlString.endsWith("/")) {
                urlString = urlString + '/';
            }
            urlString = urlString + jarOut.getName();

            InputStream in = null;
            FileOutputStream out = null;
            try {
                URL url;

                // A malformed URL is ignored so the string can still be tried as a file path. Any
                // other IOException from openStream is ignored too, so the next location is tried.
                try {
                    url = new URL(urlString);
                    in = url.openStream();
                } catch (MalformedURLException mux) {
                } catch (IOException iox) {
                }

                // The file read happens only when the flag is false, as documented. A missing file
                // moves the search on to the next location.
                if (in == null && !fallbackToFile) {
                    try {
                        in = new FileInputStream(urlString);
                    } catch (FileNotFoundException fnx) {
                    }
                }

                // found is set only after the copy finishes, so a copy failure propagates instead.
                if (in != null) {
                    out = new FileOutputStream(jarOut);
                    copyStream(in, out, SIZE_1M);
                    found = true;
                }  else if (logger != null) {
                    logger.log("External jar " + jarOut.getName() + " could not be extracted from " + urlString);
                }
            } finally {
                // Close errors are swallowed so they cannot hide an exception from the copy.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ex) {
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ex) {
                    }
                    if (!found) {
                        jarOut.delete();
                    }
                }
            }
        }
        if (found) {
            if (logger != null) {
                logger.log("External jar " + jarOut.getName() + " has NOW been extracted.");
            }
        } else {
            // Builds "a, b, c" from every base location tried, for the log message.
            String msg = "";
            String delim = "";
            for (int i = 0; i < urlStrings.length; i++) {
                msg = msg + delim + urlStrings[i];
                delim = ", ";
            }

            if (logger != null) {
                logger.log("External jar " + jarOut.getName() + " could not be extracted from " + msg);
            }
            throw new FileNotFoundException(jarOut.getName());
        }
    }

    /**
     * Copy the InputStream to the OutputStream.
     * Does *not* close either stream.
     *
     * @param in the input stream.
     * @param out the output stream.
     * @param bufsize the size of the buffer.
     * @return the number of bytes in the stream read.
     * @throws IOException
     */
    public static final int copyStream(InputStream in, OutputStream out, int bufsize) throws IOException {
        byte[] buf = new byte[bufsize];
        int total = 0, n = 0;
        // Only -1 marks the end. Reads of zero bytes are written as empty and the loop continues.
        while ((n = in.read(buf)) != -1) {
            total += n;
            out.write(buf, 0, n);
        }
        return total;
    }

    /**
     * Get the list of jars that have been overriden.
     *
     * @param props the collection of properties.
     * @return the array listing the overridden jars.
     */
    public static final String[] readJarList(Properties props) {
        // Missing or empty values give null, not an empty array.
        String v = ConfigLoader.getString(props, "classpath.jars", null);
        String[] list = null;
        if (!StringUtil.isEmpty(v)) {
            StringTokenizer tk = new StringTokenizer(v, ",;");
            // Commas and semicolons both separate. "a.jar;b.jar,c.jar" gives three names.
            // Consecutive separators produce no empty entries.
            list = new String[tk.countTokens()];
            int cnt = 0;
            while (tk.hasMoreElements()) {
                list[cnt++] = tk.nextToken();
            }
        }
        return list;
    }

    /**
     * Builds up the classpath for the JarClassLoader.
     */
    public static class ClassPathBuilder {

        /** Maintains the names of the jars that contain classes used by the JarClassLoader. */
        private ArrayList jarNames = new ArrayList();
        /** Maintains a reference to a file to the jars that contain classes used by the JarClassLoader. */
        private ArrayList jarFiles = new ArrayList();
        /** If true then extraction does not fall back to reading a jar from the file system. */
        private boolean parentFirst;

        /**
         * Create an object that will be used to build up a collection of jar files that the JarClassLoader
         * with try to provide classes from.
         * @param parentFirst if true then extraction does not fall back to the file system.
         */
        public ClassPathBuilder(boolean parentFirst) {
            this.parentFirst = parentFirst;
        }

        /**
         * Add the name of a jar location to the {@code JarClassLoader}.
         * @param name the name or location of the jar.
         */
        public void addJarName(String name) {
            jarNames.add(name);
        }

        /**
         * Add a jar file to the {@code JarClassLoader}.
         * @param jar the {@code File} object that represents the jar.
         */
        public void addJarFile(File jar) {
            jarFiles.add(jar);
        }

        /**
         * @return the flag given to the constructor.
         */
        boolean isParentFirst() {
            return parentFirst;
        }

        /**
         * Get the names of the jars that this builder will create a classloader for.
         * @return a string array listing the jars.
         */
        String[] getJarNames() {
            int size = jarNames.size();
            String[] ret = new String[size];
            for (int i = 0; i < size; i++) {
                ret[i] = (String)jarNames.get(i);
            }
            return ret;
        }

        /**
         * Get the locations of the jars that this builder will create a classloader for.
         * @return a {@code URL} array listing the jars.
         */
        URL[] getJarUrls() {
            // The array keeps one slot per added file. A slot stays null if the file is null or
            // cannot be converted.
            int size = jarFiles.size();
            URL[] ret = new URL[size];
            for (int i = 0; i < size; i++) {
                File file = (File)jarFiles.get(i);
                if (file != null) {
                    URL url = null;
                    try {
                        url = file.toURI().toURL();
                    } catch (MalformedURLException ex) {
                    }
                    ret[i] = url;
                }
            }
            return ret;
        }

    }

    /**
     * Callbacks used by the class loader to fetch jars and to log.
     */
    static class LoaderCallbacks implements JarFetcher {

        /** Where any messages are sent. */
        private jiLogger logger;

        /** The names for all the jars*/
        private String[] jarNames;

        /** If true then do not check the file system if the jar has not been
         * found at the URL of where the jar should be located. */
        private boolean noFileFallback;

        /** If this is true then debug messages will be logged. */
        private boolean debugEnabled;

        /** If True then exceptions will be logged. */
        private boolean logExceptions;

        /** The name used to identify any output */
        private String loaderName;

        /**
         * Create this instance of LoaderCallbacks with the following information
         * to locate all the jars etc.
         * @param logger the mechanism that captures any debugging output.
         * @param debug if true then report debugging information.
         * @param logExceptions if true then log any exceptionns.
         * @param loaderName the name of the loader.
         * @param jarNames the list of all the jars.
         * @param parentFirst if true then do not fall back to the file system.
         */
        private LoaderCallbacks(jiLogger logger, boolean debug, boolean logExceptions, String loaderName, String[] jarNames, boolean parentFirst) {

            this.logger = logger;
            this.jarNames = jarNames;
            this.noFileFallback = parentFirst;
            this.debugEnabled = debug;
            this.logExceptions = logExceptions;
            this.loaderName = loaderName;
        }

        /**
         * Extract one of the jars if required.
         * @param remoteUrl the URL that defines where the jar is located.
         * @param force if true then the jar is extracted even if it already exists.
         * @return the location to where the jar has been copied.
         * @throws IOException if the jar cannot be located at the URL or in a location pointed to by the
         * file system.
         */
        @Override
        public File downloadJar(URL remoteUrl, boolean force) throws IOException {
            // The local target is derived from the URL alone. Extraction is skipped when that file
            // already exists, unless forced.
            File jarFile = getJar(remoteUrl);
            if (!jarFile.exists() || force) {
                // The jar is fetched by its file name from every base location, tried in the order
                // they were added.
                extractJar(jarFile, jarNames, noFileFallback, logger);
            }
            return jarFile;
        }

        /**
         * Get the jar.
         * @param remoteUrl the URL to retrieve the jar from.
         * @return the local location of the file.
         * @throws IOException if the jar cannot be located.
         */
        @Override
        public File getJar(URL remoteUrl) throws IOException {
            // decode the URL path into a local file path
            String file = UrlCodec.decodePath(remoteUrl.getPath());
            // The decoded URL path is used directly as a local path, so it only makes sense for
            // file-style URLs.
            return new File(file);
        }

        @Override
        public boolean isTracing() {
            // Tracing needs both a logger and the debug flag.
            return (logger != null && debugEnabled);
        }

        /**
         * Send any output to the logger. If debug is not enabled then no action is undertaken.
         * @param message the text message to log.
         */
        @Override
        public void logMessage(String message) {
            if (isTracing()) {
                logger.log("CL> " + message);
            }
        }

        /**
         * Send an exception to the logger. If exception debugging is not enabled then no action is undertaken.
         * @param message the text message to log.
         * @param thrown the throwable object that contains details of the exception.
         */
        @Override
        public void logException(String message, Throwable thrown) {
            if (logExceptions && logger != null) {
                // A null message is replaced so the log line always has text.
                if (message == null) {
                    message = "Exception";
                }
                message = "CL> " + message;
                logger.log(message, thrown);
            }
        }

        /**
         * Get the name of this loader object.
         * @return the loader name.
         */
        @Override
        public String getName() {
            return loaderName;
        }
    }
}
