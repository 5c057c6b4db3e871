package ji.net.cookie;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.URISyntaxException;
import java.net.URLConnection;

import startji.logging.jiLogManager;

/**
 * Keeps the cookies a server sets, in the JVM's cookie handler when one is installed, so that later
 * connections to that server send them back.
 */
public class CookieJar {

	public static void storeCookies(URLConnection connection, String logId) {
		CookieHandler handler = CookieHandler.getDefault();
		if (handler == null || connection.getHeaderField("Set-Cookie") == null) {
			return;
		}
		try {
			handler.put(connection.getURL().toURI(), connection.getHeaderFields());
		} catch (IOException e) {
			jiLogManager.handleException(logId, e);
		} catch (URISyntaxException e) {
			jiLogManager.handleException(logId, e);
		}
	}
}
