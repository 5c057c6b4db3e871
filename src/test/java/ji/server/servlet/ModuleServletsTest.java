package ji.server.servlet;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.net.multipart.MultipartParser;
import ji.server.control.UrlFactory;
import ji.server.util.cl.jiServletConfig;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The module servlets behind the platform's licence gate (which, with every licence refused, sends
 * each platform request to showerror): each started from its daejaservlet:// module URL with a
 * hosted config, as the platform starts it, and reached through op as the platform dispatches.
 */
public class ModuleServletsTest {

	/** clientlog started before modules that empty the shared working area, as the platform starts them; "release" outside development mode. */
	private static final String[][] MODULES = { { "clientlog", "ji.server.servlet.ClientLoggerServlet" },
			{ "file", "ji.server.servlet.FileServlet" }, { "com", "ji.server.servlet.ClientEntryPointServlet" },
			{ "resource", "ji.server.servlet.ClientResourceServlet" }, { "log", "ji.server.servlet.LoggerServlet" },
			{ "release", "ji.server.servlet.ClientResourceServlet", "" } };

	/** Starts and dispatches the modules as ViewOnePlatformService does, without its licence gate. */
	public static class Host extends HttpServlet {
		/**
		 * Keys are the first column of MODULES, which is also what normalize must return for a
		 * request to reach that servlet.
		 */
		final Map<String, HttpServlet> modules = new HashMap<String, HttpServlet>();

		public void init(ServletConfig config) throws ServletException {
			super.init(config);
			Properties props = new Properties();
			// Every module works in root/work, taken from the "work" context parameter set in
			// start.
			props.setProperty("workingPath", config.getServletContext().getInitParameter("work"));
			props.setProperty("mode", "development");
			for (String[] m : MODULES) {
				try {
					URL u = UrlFactory.toUrl("daejaservlet://" + m[1]);
					HttpServlet s = (HttpServlet) Class.forName(u.getHost()).newInstance();
					// Each module gets its own copy, so removing "mode" for one module leaves the
					// others in development mode.
					Properties p = (Properties) props.clone();
					// Only the presence of a third column matters; its value is never read.
					if (m.length > 2)
						p.remove("mode");
					s.init(new jiServletConfig(m[0], config, p));
					modules.put(m[0], s);
				} catch (ServletException e) {
					// A ServletException is rethrown as it is, and any other failure, such as a
					// class that cannot be loaded, is wrapped once; either one ends Host's init.
					throw e;
				} catch (Exception e) {
					throw new ServletException(e);
				}
			}
		}

		protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, java.io.IOException {
			// For example, "com.viewone.htmlviewer" becomes "com", and a request with no op, such
			// as /hello.txt, becomes null and goes to "file".
			String op = MultipartParser.normalize(req.getParameter("op"));
			HttpServlet module = modules.get(op == null ? "file" : op);
			if (module == null) { res.sendError(404); return; } // the platform's answer to an op it does not host
			// The request is passed on unchanged, so the module sees the original path info, query
			// and headers.
			module.service(req, res);
		}
	}

	private static Server server;
	private static String base;
	private static File root;

	@BeforeClass
	public static void start() throws Exception {
		// v1files/hello.txt is the file the file-module test fetches, and work serves as both the
		// modules' working path and the context's temporary directory.
		root = Files.createTempDirectory("modules").toFile();
		new File(root, "v1files").mkdir();
		Files.write(new File(root, "v1files/hello.txt").toPath(), "hello".getBytes("US-ASCII"));
		new File(root, "work").mkdir();
		server = new Server();
		ServerConnector c = new ServerConnector(server);
		c.setHost("127.0.0.1");
		c.setPort(0);
		server.addConnector(c);
		ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SESSIONS);
		ctx.setContextPath("/");
		ctx.setResourceBase(root.getPath());
		ctx.setInitParameter("work", new File(root, "work").getPath());
		ctx.setAttribute("javax.servlet.context.tempdir", new File(root, "work"));
		ctx.addServlet(new ServletHolder(new Host()), "/viewone/*");
		server.setHandler(ctx);
		server.start();
		// Tests append either a path, for the file module, or a query that starts with "?".
		base = "http://127.0.0.1:" + c.getLocalPort() + "/viewone";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	private static HttpURLConnection get(String query) throws Exception {
		return (HttpURLConnection) new URL(base + query).openConnection();
	}

	private static String body(HttpURLConnection c) throws Exception {
		// Error replies are read from the error stream, and a missing stream counts as an empty
		// body.
		InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
		return in == null ? "" : new String(in.readAllBytes(), "ISO-8859-1");
	}

	@Test
	public void fileServesFromTheWarAndAnswers304WhenNotModified() throws Exception {
		// /hello.txt must return the bytes written under root/v1files.
		HttpURLConnection c = get("/hello.txt");
		assertEquals(200, c.getResponseCode());
		assertEquals("hello", body(c));
		long modified = c.getLastModified();
		assertTrue(modified > 0);
		c = get("/hello.txt");
		// A request dated one second after the reported modification time must get 304.
		c.setIfModifiedSince(modified + 1000);
		assertEquals(304, c.getResponseCode());
		assertEquals(404, get("/missing.txt").getResponseCode());
		// A path that climbs out with ".." must be refused with 404.
		assertEquals(404, get("/../v1files/hello.txt").getResponseCode());
	}

	/** The v of the script URL the bootstrap stub loads, which must select op=resource and its entry file. */
	private static String scriptVersion() throws Exception {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("loadScript\\('viewoneLoader', '([^']*)'")
				.matcher(body(get("?op=com.viewone.htmlviewer")));
		assertTrue(m.find());
		String url = m.group(1);
		assertTrue(url, url.contains("op=resource") && url.contains("file=viewone.cache.js"));
		// The captured URL's v parameter is returned, or null if it has none.
		m = java.util.regex.Pattern.compile("[?&]v=([^&]+)").matcher(url);
		return m.find() ? m.group(1) : null;
	}

	@Test
	public void comReturnsTheBootstrapScriptWithTheVersionInItsUrl() throws Exception {
		HttpURLConnection c = get("?op=com.viewone.htmlviewer");
		String script = body(c);
		assertEquals(200, c.getResponseCode());
		assertTrue(c.getContentType(), c.getContentType().startsWith("text/javascript"));
		assertTrue(script, script.contains("loadScript"));
		assertEquals(ji.res.LicenseChecker.getVersion(null, true), scriptVersion());
		// For an unknown entry under com, only the body text is checked; body reads the error
		// stream as well, so the status code does not matter here.
		assertTrue(body(get("?op=com.other")).contains("Invalid URL - no Service"));
	}

	@Test
	public void resourceRefusesAWrongVersionAndServesAPlainResource() throws Exception {
		String file = "&file=resources/logMap/logMap.properties";
		// Version 0.0.0 must be refused, while the version taken from the script must be served.
		assertEquals(404, get("?op=resource&v=0.0.0" + file).getResponseCode());
		HttpURLConnection c = get("?op=resource&v=" + scriptVersion() + file);
		assertEquals(200, c.getResponseCode());
		// The served bytes must equal the same resource read from the classpath.
		InputStream plain = getClass().getClassLoader().getResourceAsStream("ji/server/viewone_ajax/resources/logMap/logMap.properties");
		assertEquals(new String(plain.readAllBytes(), "ISO-8859-1"), body(c));
	}

	private static HttpURLConnection postLog(String log, String session) throws Exception {
		// The log is posted as a raw text body, not as multipart; passing a cookie continues an
		// existing session.
		HttpURLConnection c = get("?op=clientlog");
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
		if (session != null)
			c.setRequestProperty("Cookie", session);
		try (OutputStream out = c.getOutputStream()) {
			out.write(log.getBytes("UTF-8"));
		}
		// Any status below 400 is accepted.
		assertTrue(c.getResponseCode() < 400);
		return c;
	}

	@Test
	public void clientLogsOfASessionAreStoredAndDownloadedAndLogReturnsAByteRange() throws Exception {
		// The first post carries no cookie; the session's name=value pair is the part of
		// Set-Cookie before the first ';'.
		String session = postLog("line one\n", null).getHeaderField("Set-Cookie").split(";")[0];
		postLog("line two\n", session);
		// Exactly one regular file in a directory named logs shows that both posts of the session
		// were appended to the same file.
		File[] logs = Files.walk(new File(root, "work").toPath()).filter(p -> p.getParent().endsWith("logs") && Files.isRegularFile(p))
				.map(p -> p.toFile()).toArray(File[]::new);
		assertEquals(1, logs.length);
		String stored = new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
		assertEquals("line one\nline two\n", stored);
		HttpURLConnection c = get("?op=clientlog&act=download");
		c.setRequestProperty("Cookie", session);
		assertEquals(200, c.getResponseCode());
		assertEquals(stored, body(c));
		c = get("?op=log&act=updating&file=" + java.net.URLEncoder.encode(logs[0].getPath(), "UTF-8"));
		// With "bytes=5-", the reply must be 206 and start after "line ", so it is "one\nline
		// two\n".
		c.setRequestProperty("Range", "bytes=5-");
		assertEquals(206, c.getResponseCode());
		assertEquals(stored.substring(5), body(c));
	}

	@Test
	public void logReturnsTheOneNewByteAndASuffixRangeOfAClientLogAlone() throws Exception {
		// A file outside the work area must be refused with 404, even though it exists.
		assertEquals(404, get("?op=log&act=download&file=" + java.net.URLEncoder.encode(new File(root, "v1files/hello.txt").getPath(), "UTF-8")).getResponseCode());
		File log = new File(root, "work/v1files/logs/range/range.log");
		log.getParentFile().mkdirs();
		Files.write(log.toPath(), "0123456789".getBytes("US-ASCII"));
		String query = "?op=log&act=updating&file=" + java.net.URLEncoder.encode(log.getPath(), "UTF-8");
		HttpURLConnection c = get(query);
		// On the 10-byte file "0123456789", "bytes=9-" asks for the last byte only, "9".
		c.setRequestProperty("Range", "bytes=9-");
		assertEquals(206, c.getResponseCode());
		assertEquals("9", body(c));
		c = get(query);
		// A suffix range of "-4" means the last four bytes: "6789".
		c.setRequestProperty("Range", "bytes=-4");
		assertEquals(206, c.getResponseCode());
		assertEquals("6789", body(c));
	}

	@Test
	public void resourceOutsideDevelopmentModeIsNotModifiedSinceTheBuildTime() throws Exception {
		// the build writes the time into ji/server/resources/build.v1, which the json rule serves as build.json
		long built = new java.io.DataInputStream(getClass().getClassLoader().getResourceAsStream("ji/server/resources/build.v1")).readLong();
		// "release" is the same ClientResourceServlet as "resource", but it was started without
		// mode.
		String query = "?op=release&v=" + scriptVersion() + "&file=build.json";
		HttpURLConnection c = get(query);
		// A date one minute before the build must still get the full reply.
		c.setIfModifiedSince(built - 60000);
		assertEquals(200, c.getResponseCode());
		// Last-Modified keeps whole seconds only; for example, built = 1234567 ms is reported as
		// 1234000.
		assertEquals(built / 1000 * 1000, c.getLastModified());
		// The body's first eight bytes, read as a big-endian long, must equal the build time.
		assertEquals(built, new java.io.DataInputStream(c.getInputStream()).readLong());
		c = get(query);
		c.setIfModifiedSince(built + 1000);
		// A date one second after the build must get 304.
		assertEquals(304, c.getResponseCode());
	}

	@Test
	public void resourceAskedWithItsOwnLastModifiedIsNotModified() throws Exception {
		String query = "?op=release&v=" + scriptVersion() + "&file=build.json";
		HttpURLConnection c = get(query);
		assertEquals(200, c.getResponseCode());
		long modified = c.getLastModified();
		c = get(query);
		// Sending back the second-truncated Last-Modified value must give 304, even though it can
		// fall below the build time in milliseconds.
		c.setIfModifiedSince(modified);
		assertEquals(304, c.getResponseCode());
	}
}
