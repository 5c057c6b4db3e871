/*
 * Performs HTTP requests that keep a session across calls by holding cookies in a jar keyed by
 * name and sending them on each request. postForm opens a connection through prepareConnection and
 * writes the form body. followRedirects then chases 302 responses itself, so the Set-Cookie
 * headers from every hop are stored. The latest connection is kept in a field, and getStatusCode,
 * getStatusMessage, getLocation and getErrorBody all read from it, so they describe the last
 * postForm call.
 */
package app.streamer.servlet;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.Cookie;

import startji.logging.jiLogManager;

public class CookieHttpClient {

    private HttpURLConnection connection;	// connection for URL action
    private String userAgent;				// browser type we are emulating
    private String logName;					// tracing mechanism / 
    private String acceptLanguage;			// language - locale basically
    /**
     * Insertion-ordered, so the Cookie header lists cookies in the order first seen; a later
     * cookie with the same name replaces the value but keeps its place.
     */
    private LinkedHashMap cookieJar;		// Maintains the cookies
    
    /**
     * Create basic http client with an empty cookie jar.
     */
    public CookieHttpClient() {
        this(null);
    }
    
    /**
     * Create client to handle sequenced http calls.
     * @param cookies set as the starting posture of the cookie jar.
     */
    public CookieHttpClient(Cookie[] cookies) {
        this(cookies, null);
    }
    
    /**
     * @param cookies set as the starting posture of the cookie jar.
     * @param connection / request and response data 
     */
    public CookieHttpClient(Cookie[] cookies, HttpURLConnection connection) {
        logName = this.getClass().getName();
        this.userAgent = "Mozilla/5.0";
        this.acceptLanguage = "en-gb,en;q=0.5";
        this.connection = connection;
        cookieJar = new LinkedHashMap();
        String key = null;
        if (cookies != null) {
            for (int i = 0; i < cookies.length; i++) {
                if (cookies[i] != null) {
                    key = cookies[i].getName();
                    
                    // Names of cookie attributes are dropped, so they are never sent back as
                    // cookies.
                    if (! "version".equalsIgnoreCase(key) && ! "expires".equalsIgnoreCase(key) && ! "path".equalsIgnoreCase(key)
                            && ! "domain".equalsIgnoreCase(key)) {
                        cookieJar.put(key, cookies[i]);
                    }
                }
            }
        }
    }

    /**
     * Post a form to the passed URL with the name/value pairs provided as the submitted content.
     * @param url to process the post
     * @param postString containing the elements to include, expected to be URL encoded
     * @param referer header to be sent / const string to simulate request coming from page 
     * @return response from the other server 
     * @throws IOException on incomplete processing of the connection
     */
    public HttpURLConnection postForm(URL url, String postString[][], String referer) throws IOException {
        // Closes the previous connection, since the field is about to be replaced.
        disconnect();
        byte[] post = null;
        StringBuffer p = null;
        BufferedOutputStream out = null;
        try {
            connection = prepareConnection(url, referer);
            if (postString != null) {
                p = new StringBuffer();
                // Pairs are joined as name=value with & and no encoding here, so
                // {{"user","x"},{"pw","y"}} becomes user=x&pw=y with a Content-Length of 11. The
                // length counts bytes after getBytes in the platform default charset, not
                // characters.
                for (int i = 0; i < postString.length; i++) {
                    p.append(postString[i][0]).append("=").append(postString[i][1]);
                    if (i + 1 != postString.length) {
                        p.append("&");
                    }
                }
                
                post = p.toString().getBytes();
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Content-Length", "" + post.length);
            } else {
                // Without a body, the request keeps HttpURLConnection's default GET method.
                connection.setRequestProperty("Content-Length", "0");
            }
            connection.connect();

            // The body can only be written after connect. out is nulled once closed, so the
            // finally block cleans up only after a failed write.
            if (post != null) {
                out = new BufferedOutputStream(connection.getOutputStream());
                out.write(post);
                out.flush();
                out.close();
                out = null;
            }

            // The connection returned is the last one in the redirect chain, not necessarily the
            // one opened here.
            connection = followRedirects(connection);
        } finally {
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        
        return connection;
    }

    public void disconnect() {
        if (connection != null) {
            connection.disconnect();
        }
    }

    public Cookie[] getCookies() {
        Cookie[] c = new Cookie[cookieJar.size()];
        int count = 0;
        Iterator it = cookieJar.values().iterator();
        while (it.hasNext()) {
            c[count++] = (Cookie) it.next();
        }
        return c;
    }

    public String getCookieHeader() {
        return buildCookieHeader(getCookies());
    }

    public String getLocation() {
        return getHeader("Location");
    }

    public boolean hasCookies() {
        return ! cookieJar.isEmpty();
    }

    /**
     * With no connection yet, this reports 500 instead of throwing.
     */
    public int getStatusCode() throws IOException {
        if (connection == null) {
            return HttpURLConnection.HTTP_INTERNAL_ERROR;
        }
        return connection.getResponseCode();
    }

    public String getStatusMessage() throws IOException {
        if (connection == null) {
            return null;
        }
        return connection.getResponseMessage();
    }

    /**
     * Builds a status code and message line followed by the error stream text, ignoring read
     * failures. Returns null when neither part could be read.
     */
    public String getErrorBody() {
        String s = "";
        if (connection != null) {
            try { s += connection.getResponseCode() + (connection.getResponseMessage()==null?"":" "+connection.getResponseMessage()); s += "\n"; } catch (IOException e) {}
            try { s += readStream(connection.getErrorStream()); } catch (IOException e) {}
        }
        if (s.length() == 0) {
            return null;
        }
        return s;
    }
    
    /**
     * Automatic redirects are switched off so followRedirects can store the cookies of each 302
     * hop; the current jar goes out as the Cookie header.
     */
    protected HttpURLConnection prepareConnection(URL url, String referer) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        
        conn.setInstanceFollowRedirects(false);
        conn.setAllowUserInteraction(true);
        conn.setInstanceFollowRedirects(false);
        conn.setRequestProperty("User-Agent", userAgent);
        conn.setRequestProperty("Accept-Language", acceptLanguage);
        if (referer != null) conn.setRequestProperty("Referer", referer);

        if (hasCookies()) {
            conn.setRequestProperty("Cookie", getCookieHeader());
            if (jiLogManager.isTrace(24)) {
                jiLogManager.logText(logName, "Cookies set on " + url);
            }
        }
        
        return conn;
    }

    private String getHeader(String name) {
        if (connection != null) {
            return connection.getHeaderField(name);
        }
        return null;
    }

    /**
     * Loops only while the status is 302; other redirect codes are returned as they are. Each hop
     * is a fresh GET to the Location resolved against the current URL, sent without a referer and
     * carrying the cookies stored so far. I/O failures are printed, and the last connection
     * reached is returned.
     */
    private HttpURLConnection followRedirects(HttpURLConnection conn) {
        URL url = null;
        HttpURLConnection nextConn = conn;
        String location = null;

        try {
            while (conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
                location = nextConn.getHeaderField("Location");
                if (jiLogManager.isTrace(24)) {
                    jiLogManager.logText(logName, "Following redirect to: " + location);
                }
                storeCookies(nextConn.getHeaderFields());
                if (location != null) {
                    url = new URL(nextConn.getURL(), location);
                }
    
                nextConn.disconnect();
                conn = prepareConnection(url, null);
                nextConn = conn;
                conn.connect();
            }
            storeCookies(nextConn.getHeaderFields());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return nextConn;
    }

    /**
     * Joins cookies as name=value separated by "; ". A result of three characters or fewer gives
     * null, so no Cookie header is sent.
     */
    private String buildCookieHeader(Cookie[] c) {
        StringBuffer sb = new StringBuffer();

        if (c != null) {
            for (int i = 0; i < c.length; i++) {
                if (c[i] != null && c[i].getName() != null) {
                    if (i > 0) {
                        sb.append("; ");
                    }
                    
                    sb.append(c[i].getName()).append("=").append(c[i].getValue());
                }
            }
        }

        if (sb.length() > 3) {
            return sb.toString();
        }

        return null;
    }

    /**
     * All Set-Cookie values are joined with ";" and then split, so each name=value piece becomes a
     * cookie. The value is everything after the first =, so a=b=c stores a with the value b=c.
     * Pieces named path or Expires in any case are dropped, and a repeated name overwrites the
     * earlier cookie.
     */
    private void storeCookies(Map m) {
    	String name = null;
    	String value = null;
    	Object object = null;
    	Cookie cookie = null;
        String setCookie = null;
        object = m.get("Set-Cookie");
        if (object instanceof java.util.List) {
        	java.util.List list = (java.util.List) object;
        	for (int j = 0; j < list.size(); j++) {
        		setCookie = (setCookie == null ? "" : setCookie + ";") + list.get(j);
        	}
        } else if (object instanceof String) {
        	setCookie = (String) object;
        }
        if (setCookie != null) {
        	String[] c = setCookie.split(";");
        	for (int i=0; i<c.length; i++) {
        		c[i] = c[i].trim();
        		// attributes such as HttpOnly or Secure carry no value
        		if (c[i].indexOf("=") < 0) {
        			continue;
        		}
        		name = c[i].substring(0, c[i].indexOf("="));
        		value = c[i].substring(c[i].indexOf("=")+1);
        		System.out.println("Cookie: " + name);
        		// Prevent us from storing all the server modifiers into our comparison list
        		if (! "path".equalsIgnoreCase(name) && ! "Expires".equalsIgnoreCase(name)) {
		            cookie = new Cookie(name, value);
		            cookieJar.put(name, cookie);
        		}
        	}
        }
    }

    /**
     * Reads the whole stream as text in the platform default charset, in chunks of 10240 chars. A
     * null stream, which getErrorStream can return, gives an empty string.
     */
    private String readStream(InputStream in) throws IOException {
        if (in != null) {
            StringBuffer buf = new StringBuffer();
            BufferedReader reader = null;
            
            try {
                reader = new BufferedReader( new InputStreamReader(in) );
                char[] b = new char[10240];
                int len = -1;
                while ((len = reader.read(b)) != -1) {
                    buf.append(b, 0, len);
                }
                
                return buf.toString();
            } finally {
                reader.close();
            }
        }
        
        return "";
    }
}
