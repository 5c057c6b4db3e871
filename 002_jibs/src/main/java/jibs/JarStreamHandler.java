/*
 * Serves the jar: URLs that JarClassLoader.searchJar creates, reading each entry from one already
 * opened ZipArchive rather than through the platform's own jar handling. Every connection a
 * handler opens uses that handler's archive; the jar part of the URL is split off but not used to
 * choose a file. Tracer lets the handler log through the loader.
 */
package jibs;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class JarStreamHandler extends URLStreamHandler {
    private ZipArchive jarArchive;
    private Tracer logSink;
    
    public JarStreamHandler(ZipArchive jarArchive, Tracer logSink) {
        this.jarArchive = jarArchive;
        this.logSink = logSink;
    }
    
    protected URLConnection openConnection(URL url) throws IOException {
        return new JarConnection(url, logSink);
    }
    
    class JarConnection extends URLConnection {
        private Tracer logSink;
        
        public JarConnection(URL url, Tracer logSink) throws IOException {
            super(url);
            this.logSink = logSink;
        }
        
        public void connect() throws IOException {
            // Nothing to do; the stream is read straight from the archive
        }
        
        /**
         * For jar:file:/x.jar!/a/B.class the path is file:/x.jar!/a/B.class. It is split at the
         * first '!' into the entry /a/B.class, which then loses its leading slash. A non-jar
         * protocol, a path without '!' or a missing archive gives null.
         */
        public InputStream getInputStream() throws IOException {
            String protocol = url.getProtocol();
            
            if (logSink.isTracing())
                logSink.logMessage("Getting inputstream for " + url);
            
            if ("jar".equals(protocol)) {
                String path = url.getPath();
                int split = path.indexOf("!");
                
                if (split > -1) {
                    String jarName = path.substring(0, split);
                    String entryName = path.substring(split + 1, path.length());
                    
                    if (logSink.isTracing())
                        logSink.logMessage("Finding " + entryName + " in " + (jarArchive != null ? jarArchive.getFile() : null));
                    
                    if (jarArchive != null) {
                        if (entryName.startsWith("/") || entryName.startsWith("\\"))
                            entryName = entryName.substring(1);
                        return jarArchive.getInputStream(entryName);
                    }
                }
            }
            return null;
        }
        
        /**
         * Returning -1 reports the length as unknown.
         */
        public int getContentLength() {
            return -1;
        }
    }
    
    public interface Tracer {
        public boolean isTracing();
        
        public void logMessage(String msg);
    }
}
