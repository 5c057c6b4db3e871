/*
 * Loads classes and resources from jar archives that a JarFetcher supplies, on top of
 * URLClassLoader. loadClass picks the order per class name: names under system or custom prefixes
 * try the parent first, and all others try this loader first and fall back to the parent. Its own
 * lookups run through findClass, loadClassBytes, loadBytes, locateResource, findResourceInJars and
 * searchJar. searchJar opens each jar once into a ZipArchive kept in openJars and answers with a
 * jar: URL whose JarStreamHandler reads the entry straight from that archive. Subclasses fill the
 * static providers map through registerProviders, which findProvider consults lazily, and logging
 * goes to the fetcher when one is set.
 */
package jibs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.ProtectionDomain;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import startji.logging.jiLogManager;

public abstract class JarClassLoader extends URLClassLoader implements JarStreamHandler.Tracer {
    /**
     * Shared by every instance of every subclass, since it is static; initProviders fills it
     * through registerProviders only while it is empty.
     */
    protected final static HashMap providers = new HashMap();
    /**
     * The constructor fills this with JDK and standard API prefixes; a class name starting with
     * any of them is offered to the parent first.
     */
    private Vector systemPrefixes = new Vector();
    /**
     * Prefixes added through addCustomPrefix get the same parent-first treatment as the system
     * prefixes.
     */
    private Vector customPrefixes = new Vector();
    /**
     * Checked before the other two lists, so a name matching here is loaded by this loader first
     * even if it also matches a system or custom prefix.
     */
    private Vector excludedPrefixes = new Vector();
    
    /**
     * Read only by locateResource, which then asks the parent for a resource the jars lack; it
     * does not change the class loading order in loadClass.
     */
    private boolean parentFirst = false;
    /**
     * Passed to ZipArchive.open for each jar that searchJar opens.
     */
    private boolean fullSearch = false;
    /**
     * When true, a self-first class that this loader cannot find is not retried in the parent.
     */
    private boolean noParentFallback = false;
    /**
     * Taken from the caller class in the constructor and given to every defineClass call, so all
     * classes defined here share the caller's protection domain.
     */
    ProtectionDomain protectionDomain = null;
    static boolean debug = false;
    /**
     * Default for holding a jar in memory once it is opened; searchJar overrides it to false for
     * jars over 4 MiB.
     */
    private boolean cacheInMemory = false;
    private JarFetcher fetcher;
    private String name;
    
    /**
     * Jar URL most recently opened by searchJar; findResourceInJars tries it before the rest, and
     * while it is still null that first try returns null at once.
     */
    protected URL baseUrl;
    /**
     * Maps a jar URL to its CachedJar, so searchJar opens each jar only once per loader and later
     * lookups go straight to the archive.
     */
    Hashtable openJars = new Hashtable();
    Hashtable pathCache = new Hashtable();
    
    public void addCustomPrefix(String prefix) {
        customPrefixes.add(prefix);
    }
    
    public void setParentFirst(boolean val) {
        parentFirst = val;
    }
    
    public void setFullSearch(boolean val) {
        fullSearch = val;
    }
    
    /**
     * The fetcher's setting wins whenever a fetcher is set; jiLogManager decides only when there
     * is none.
     */
    final public boolean isTracing() {
        if (fetcher != null)
            return fetcher.isTracing();
        return jiLogManager.isTrace(47);
    }
    
    public void logMessage(String txt) {
        if (fetcher != null)
            fetcher.logMessage(txt);
        else
            jiLogManager.logText("CL", txt);
    }
    
    /**
     * Without a fetcher, the message and the exception are logged as two separate entries under
     * the CL tag.
     */
    private void logError(String msg, Throwable ex) {
        if (fetcher != null)
            fetcher.logException(msg, ex);
        else {
            logMessage(msg);
            jiLogManager.handleException("CL", ex);
        }
    }
    
    /**
     * callerClass must not be null, because its protection domain is read below. fetcher and name
     * are stored before any logging, so isTracing and logMessage already route to the fetcher.
     */
    protected JarClassLoader(Class callerClass, URL[] classPathUrls, ClassLoader localParent, boolean cacheJarsInMem, JarFetcher fetcher, String name) {
        super(classPathUrls, localParent);
        this.fetcher = fetcher;
        this.name = name;
        
        if (isTracing()) {
            // Any failure while describing the loaders, such as a null thread context loader, is
            // printed and ignored so construction still finishes.
            try {
                if (localParent != null)
                    logMessage("Parent Classloader:      " + localParent.getClass().getName());
                logMessage("System classloader:         " + getSystemClassLoader().getClass().getName());
                logMessage("Thread Context classloader: " + Thread.currentThread().getContextClassLoader().getClass().getName());
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
        
        cacheInMemory = cacheJarsInMem;
        // These prefixes make core platform and XML API classes go to the parent first, so they
        // normally come from the parent rather than from a downloaded jar.
        systemPrefixes.add("com.sun.");
        systemPrefixes.add("java.");
        systemPrefixes.add("javax.");
        systemPrefixes.add("sun.");
        systemPrefixes.add("jdk.");
        systemPrefixes.add("netscape.");
        systemPrefixes.add("org.w3c.");
        systemPrefixes.add("org.xml.");
        systemPrefixes.add("org.omg.");
        
        if (classPathUrls!=null
                && isTracing()
                && classPathUrls!=null) {
            for (int i = 0; i < classPathUrls.length; i++) {
                logMessage(this + ": ClassLoader URL[" + i + "] = " + classPathUrls[i]);
            }
        }
        protectionDomain = callerClass.getProtectionDomain();
        if (debug)
            logMessage(this + ": Init protectionDomain " + protectionDomain);
    }
    
    public Class loadClass(String className) throws ClassNotFoundException {
        return loadClass(className, false);
    }
    
    /**
     * Synchronized on the loader, so concurrent loadClass calls on it run one at a time. Already
     * loaded classes return first. Otherwise java.util.List, for example, matches the java. prefix
     * and goes to the parent, falling back to findClass. app.Main goes to findClass first and
     * reaches the parent only if that throws and noParentFallback is false.
     */
    synchronized protected Class loadClass(String className, boolean resolveIt)
    throws ClassNotFoundException {
        Class result = null;
        
        // check the cache
        result = findLoadedClass(className);
        if (result != null)
            return result;
        
        // see if the parent should load this class
        if (shouldLoadFromParent(className)) {
            try {
                result = loadFromParent(className);
                if (isTracing())
                    logMessage("Class " + className + " loaded from parent loader (first)");
            } catch (ClassNotFoundException cnfe) {
                // not found in parent; try in custom space
                if (isTracing())
                    logMessage("Attempting to load Class " + className + " custom loader (first)");
                // findClass returns null instead of throwing when the bytes are found but
                // defineClass fails, so result can be null here and on the self-first path.
                result = findClass(className);
                if (isTracing())
                    logMessage("Class " + className + " loaded from custom loader (first)");
            }
        } else {
            // check the custom first
            try {
                result = findClass(className);
                if (isTracing())
                    logMessage("Class " + className + " loaded from custom loader");
            } catch (ClassNotFoundException cnfe) {
                if (noParentFallback) {
                    throw cnfe;
                }
                // try the parent class loader as a last resort
                if (isTracing())
                    logMessage("Attempting to load Class " + className + " from parent loader");
                try {
                    result = loadFromParent(className);
                } catch (ClassNotFoundException e) {
                    if (isTracing())
                        logMessage("Could not find class in parent: " + e.toString());
                    // The parent's exception is thrown, not the one from findClass, so the caller
                    // sees the parent's message.
                    throw e;
                }
                if (isTracing())
                    logMessage("Class " + className + " loaded from parent loader");
            }
        }
        if (resolveIt)
            resolveClass(result);
        return result;
    }
    
    /**
     * Returns true for parent-first and false for self-first, decided by prefix match. An
     * exclusion returns false first; otherwise any system or custom prefix returns true, and every
     * other name is self-first. getResource passes resource names through the same test.
     */
    private boolean shouldLoadFromParent(String className) {
        for (Enumeration excluded = excludedPrefixes.elements(); excluded.hasMoreElements(); ) {
            String prefix = (String)excluded.nextElement();
            if (className.startsWith(prefix))
                return false;
        }
        for (Enumeration e = systemPrefixes.elements(); e.hasMoreElements(); ) {
            String prefix = (String) e.nextElement();
            if (className.startsWith(prefix))
                return true;
        }

        for (Enumeration e = customPrefixes.elements(); e.hasMoreElements(); ) {
            String prefix = (String) e.nextElement();
            if (className.startsWith(prefix))
                return true;
        }
        return false;
    }
    
    /**
     * A null parent stands for the bootstrap loader, so the class is requested from the system
     * class loader through findSystemClass instead.
     */
    protected Class loadFromParent(String className)
    throws ClassNotFoundException {
        return (getParent() == null) ?
            findSystemClass(className) :
            getParent().loadClass(className);
    }
    
    /**
     * Parent-first names go through the inherited lookup (the parent, then this class's
     * findResource) and then the jar search. Other names try the jar search first and then
     * URLClassLoader's own search of the class path URLs. Returns null when every step misses.
     */
    public URL getResource(String name) {
        URL url = null;
        if (shouldLoadFromParent(name)) {
            url = super.getResource(name);
            if (url == null)
                url = findResource(name);
        } else {
            url = findResource(name);
            if (url == null) {
                url = super.findResource(name);
            }
        }
        return url;
    }
    
    /**
     * Reads the class bytes through the jar search, defines the package if it is not yet known,
     * then defines the class under the caller's protection domain. loadClassBytes throws
     * ClassNotFoundException on a miss; any Throwable from defining is logged and turns into a
     * null result.
     */
    public Class findClass(String className) throws ClassNotFoundException {
        Class result = null;
        byte[] bytes = loadClassBytes(className);
        if (bytes != null) {
            if (isTracing())
                logMessage(this + ": findClass2 " + className);
            
            try {
                // For a.b.C, the package a.b is defined once with no manifest details, while a
                // class with no dot lies in the unnamed package and needs none. getPackage is
                // checked first because defining an existing package throws
                // IllegalArgumentException.
                int dotPos = className.lastIndexOf('.');
                if (dotPos > -1) {
                    String packageName = className.substring(0, dotPos);
                    if (getPackage(packageName)==null) {
                        definePackage(packageName, null, null, null, null, null, null, null);
                    }
                }
                result = defineClass(className,
                    bytes, 0, bytes.length,
                    protectionDomain);
            } catch (Throwable t) {
                logError("Could not load class " + className, t);
            }
        } else if (isTracing()) {
            logMessage(className + " not found in custom space");
        }
        return result;
    }
    
    /**
     * Class names become entry paths, for example a.b.C turns into a/b/C.class. A leading slash is
     * dropped because jar entries are relative. The jars are searched first, and the parent or
     * system resources only when parentFirst is set.
     */
    private URL locateResource(String target, boolean isResource) throws IOException {
        if (isTracing())
            logMessage("Looking for: " + target + ", isResource = " + isResource);
        
        if (!isResource) {
            target = StringReplacer.replaceIgnoreCase(target, ".", "/") + ".class";
        }
        
        if (target.startsWith("/"))
            target = target.substring(1);
        
        URL url = null;
        
        url = findResourceInJars(target);
        if (url == null
                && parentFirst) {
            ClassLoader parent = getParent();
            url = (parent == null) ? ClassLoader.getSystemResource(target) : parent.getResource(target);
        }
        if (isTracing()) {
            if (url!=null)
                logMessage("Found object " + target + " - url: " + url.toExternalForm());
            else
                logMessage("Can't find object: " + target);
        }
        return url;
    }
    
    /**
     * Turns a miss into an IOException; findResource catches it and returns null, so callers of
     * findResource never see the exception.
     */
    private URL requireResource(String target) throws IOException {
        URL url = locateResource(target, true);
        if (url == null)
            throw new IOException("Unable to find resource " + target);
        return url;
    }
    
    /**
     * The flag goes to the fetcher unchanged; searchJar passes false for the first download of a
     * jar and true for each retry after a failed open.
     */
    private File fetchJar(URL jarUrl, boolean fromServerOnly) throws IOException {
        if (fetcher != null)
            return fetcher.downloadJar(jarUrl, fromServerOnly);
        else
            throw new IOException("No fetcher available for jar download");
    }
    
    /**
     * Asks the fetcher for a jar without downloading. An IOException is logged and becomes null,
     * the same as having no fetcher, so the caller can move on.
     */
    protected File getJarFile(URL jarUrl) {
        File jar = null;
        if (fetcher != null) {
            try {
                jar = fetcher.getJar(jarUrl);
            } catch (IOException ex) {
                logError("Unable to get JAR", ex);
                jar = null;
            }
        } else {
            if (isTracing())
                logMessage("No fetcher available for jar retrieval");
        }
        return jar;
    }
    
    
    /**
     * Runs three passes, cheapest first. It tries the last opened jar, then every class path jar
     * without download, then every class path jar again with fromServerOnly set, which makes
     * searchJar download any jar that is not yet open.
     */
    protected URL findResourceInJars(String target) throws IOException {
        // point search code at the base jar
        URL result = searchJar(target, false, baseUrl);

        // if it wasn't found, try the others
        if (result == null) {
            result = searchAllJars(target, false);

            // if it wasn't found in the jars, force a download and go again
            if (result == null) {
                result = searchAllJars(target, true);
            }
        }
        return result;
    }
    
    protected URL searchAllJars(String target, boolean fromServerOnly) throws IOException {
        return searchJars(target, fromServerOnly, null);
    }
    
    /**
     * Walks getURLs() in order and stops at the first jar that holds the target; a non-null
     * skipUrl is left out, compared by URL.equals. Returns null when no jar holds the target or
     * there are no URLs.
     */
    protected URL searchJars(String target, boolean fromServerOnly, URL skipUrl) throws IOException {
        URL result = null;
        
        // search specified jars
        URL[] jarUrls = getURLs();
    
        if (jarUrls != null && jarUrls.length > 0) {
            if (isTracing()) {
                StringBuffer sb = new StringBuffer();
                String separator = "";
                for (int i = 0; i < jarUrls.length;  i++) {
                    sb.append(separator);
                    sb.append(jarUrls[i].toExternalForm());
                    separator = ", ";
                }
                if (isTracing())
                    logMessage("Searching jars " + sb.toString()  + " with download: " + fromServerOnly);
            }

            for (int i = 0; i < jarUrls.length && result == null; i++) {
                if (skipUrl == null  ||!jarUrls[i].equals(skipUrl)) {
                    result = searchJar(target, fromServerOnly, jarUrls[i]);
                }
            }
        } else {
            if (isTracing()) {
                logMessage("No downloadable jars to search.");
            }
        }
        if (result == null && isTracing()) {
            logMessage("Unable to find " + target + " in jars");
        }
        return result;
    }
    
    /**
     * Opens the jar on first use, then answers from the cached archive. If the jar file cannot be
     * had, the result is null and nothing is cached, so a later call tries again; a failed
     * download throws IOException.
     */
    synchronized protected URL searchJar(String target, boolean fromServerOnly, URL jarUrl) throws IOException {
        if (jarUrl == null)
            return null;
        
        // Check jar cache
        CachedJar cachedJar = (CachedJar)openJars.get(jarUrl);
        
        if (cachedJar == null) {
            if (isTracing())
                logMessage("Opening JAR: " + jarUrl);
            
            long fetchStart = System.currentTimeMillis();
            
            File jarFile = null;
            
            // With fromServerOnly the jar is downloaded; otherwise only a copy the fetcher already
            // holds is used.
            if (fromServerOnly) {
                try {
                    if (isTracing())
                        logMessage("Fetching jar (download): " + jarUrl);
                    jarFile = fetchJar(jarUrl, false);
                    if (jarFile == null && isTracing()) {
                        logMessage("Unable to fetch jar: " + jarUrl);
                    }
                } catch (IOException ioe) {
                    if (isTracing())
                        logMessage("Couldn't download jar " + jarUrl);
                    throw ioe;
                }
            } else {
                if (isTracing())
                    logMessage("Getting jar (no download): " + jarUrl);
                jarFile = getJarFile(jarUrl);
                if (jarFile == null && isTracing()) {
                    logMessage("Unable to get jar: " + jarUrl);
                }
            }
            
            long fetchTime = System.currentTimeMillis() - fetchStart;
            if (jarFile == null)
                return null;
            
            if (isTracing())
                logMessage("Fetch of " + jarFile.getName() + " took " + fetchTime + " ms");
            
            String jarName = jarFile.getName();
            if (isTracing())
                logMessage("Searching " + jarName + " for " + target);
            
            // If reading the jar fails, close it, fetch a fresh copy and try
            // reading that, up to three times.
            for (int failureCount = 0;  failureCount < 3; failureCount++) {
                ZipArchive zipArchive = null;
                try {
                    if (fetcher == null) {
                        if (isTracing())
                            logMessage("No fetcher available to search");
                        break;
                    }
                    
                    zipArchive = new ZipArchive(fetcher.getName());
                    
                    long openStart = System.currentTimeMillis();
                    
                    boolean cacheThisJar = cacheInMemory;
                    // Jars over 4 MiB (4,194,304 bytes) are never held in memory, whatever
                    // cacheInMemory says.
                    if (jarFile.length() > 4194304L)
                        cacheThisJar = false;  // Big jar, don't cache
                    
                    zipArchive.open(jarFile.getAbsolutePath(), true, cacheThisJar, fullSearch, false);
                    long openTime = System.currentTimeMillis() - openStart;
                    if (isTracing())
                        logMessage("Reading headers for " + jarFile.getName() + " took " + openTime + " ms" + ", cached in mem: " + cacheThisJar);
                    
                    cachedJar = new CachedJar();
                    cachedJar.archive = zipArchive;
                    openJars.put(jarUrl, cachedJar);
                    // Only a newly opened jar becomes baseUrl; a lookup that hits an already
                    // cached jar leaves it unchanged.
                    baseUrl = jarUrl;
                    break;
                } catch (Throwable t) {
                    if (zipArchive != null)
                        zipArchive.close();
                    // Fetch it again and try again
                    try {
                        jarFile = fetchJar(jarUrl, true);
                    } catch (IOException ioe) {
                        if (isTracing()) {
                            logMessage("Couldn't download jar " + jarUrl);
                        }
                        throw ioe;
                    }
                }
            }  // Download Failure retry...
        }
        
        if (cachedJar != null) {
            // Stamped on every lookup against a cached jar, whether or not the target is found.
            cachedJar.lastAccess = System.currentTimeMillis();
            if (cachedJar.archive.containsEntry(target)) {
                URL jarFile = cachedJar.archive.getFile().toURL();
                // Builds a URL such as jar:file:/tmp/x.jar!/a/b/C.class with a JarStreamHandler
                // bound to this open archive, so reading the URL uses the archive instead of
                // reopening the file.
                URL url = new URL(null,
                "jar:" + jarFile + "!/" + target,
                new JarStreamHandler(cachedJar.archive, this));
                return url;
            }
        }
        
        if (isTracing()) {
            logMessage("Could not locate " + target + " in the JAR " + jarUrl.getPath());
        }
        return null;
    }
    
    
    /**
     * Returns the full contents of the class or resource, or null when nothing is found. The
     * stream is read in 8 KiB chunks until read returns -1, and it is closed even when reading
     * fails.
     */
    public byte[] loadBytes(String target, boolean isResource) throws IOException {
        URL url = locateResource(target, isResource);
        
        if (url != null) {
            InputStream inStream = url.openStream();
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                
                byte[] buffer = new byte[8192];
                int read;
                
                while ((read = inStream.read(buffer)) > -1)
                    baos.write(buffer, 0, read);
                
                baos.close();
                return baos.toByteArray();
            } finally {
                inStream.close();
            }
        } else
            return null;
    }
    
    
    /**
     * Replaces URLClassLoader's lookup with the jar search; any miss or I/O failure comes back as
     * null.
     */
    public URL findResource(String name) {
        URL result;
        try {
            result = requireResource(name);
            if (isTracing()) {
                if (result == null)
                    logMessage("Resource " + name + " cannot be found.");
                else
                    logMessage("Resource " + name + " URL is " + result);
            }
            return result;
        } catch (IOException e) {
            if (isTracing())
                logMessage("Failed to find resource " + name + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * First reads with the caller's permissions. On AccessControlException it retries inside
     * doPrivileged, with this code's permissions. If that retry fails, the trace is printed and
     * ClassNotFoundException is thrown.
     */
    byte[] loadClassBytes(final String className) throws ClassNotFoundException {
        byte[] result = null;
        try {
            result = readClassBytes(className);
        } catch (AccessControlException e) {
            try {
                // A ClassNotFoundException thrown inside run also arrives wrapped in
                // PrivilegedActionException and is rewrapped below with the class name.
                result = (byte[]) AccessController.doPrivileged(
                    new PrivilegedExceptionAction() {
                        public Object run() throws Exception {
                            return readClassBytes(className);
                        }
                    });
            } catch (PrivilegedActionException e1) {
                logMessage("LoadClass: failure using doPriviledged");
                e1.printStackTrace();
                throw new ClassNotFoundException("Unable to load class " + className, e1.getException());
            }
        } catch (ClassNotFoundException cnfe) {
            // A plain miss keeps its own exception; any other failure, such as an IOException from
            // a download, is wrapped with its cause kept.
            throw cnfe;
        } catch (Exception e2) {
            throw new ClassNotFoundException("Unable to load class " + className, e2);
        }
        return result;
    }
    
    /**
     * A null from loadBytes means no jar had the entry and becomes ClassNotFoundException, so
     * callers never get a null array.
     */
    byte[] readClassBytes(String className) throws IOException, ClassNotFoundException {
        byte[] result = loadBytes(className, false);
        if (result == null)
            throw new ClassNotFoundException(className);
        return result;
    }
    
    /**
     * Returns the first registered rule whose matches accepts the name, or null. The scan follows
     * HashMap value order, which is unspecified, so with several matching rules the one chosen is
     * not fixed.
     */
    protected EmbeddedJarRule findProvider(String className) {
        initProviders();
        Iterator iter = providers.values().iterator();
        EmbeddedJarRule provider;
        while (iter.hasNext()) {
            provider = (EmbeddedJarRule) iter.next();
            if (provider.matches(className)) {
                return provider;
            }
        }
        return null;
    }
    
    /**
     * Registration runs whenever the map is empty, so a registerProviders that adds nothing runs
     * again on every lookup.
     */
    protected void initProviders() {
        if (providers.size() == 0)
            registerProviders(providers);
    }
    
    /**
     * Subclasses put their EmbeddedJarRule values into the shared map; findProvider scans only the
     * values, so the keys do not affect lookup.
     */
    abstract protected void registerProviders(HashMap providers);

    /**
     * Holds one opened archive and the time of its last lookup; an instance goes into openJars
     * only after the open succeeds.
     */
    class CachedJar {
        private ZipArchive archive;
        private long lastAccess;

        private CachedJar() {}
    }
}
