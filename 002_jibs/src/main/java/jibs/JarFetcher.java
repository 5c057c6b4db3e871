/*
 * Declares what JarClassLoader needs from outside: jar files fetched with or without download,
 * tracing, logging and a name.
 */
package jibs;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public interface JarFetcher {
    public File downloadJar(URL jarUrl, boolean fromServerOnly) throws IOException;
    
    public File getJar(URL jarUrl) throws IOException;
    
    public boolean isTracing();
    
    public void logMessage(String msg);
    
    public void logException(String msg, Throwable t);
    
    public String getName();
}
