package ji.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

/**
 * The packaged war, with its web.xml as shipped, in an embedded Jetty on a free loopback port.
 */
public class StartIT {
	/** servlet URL, and the internal servlet its loader asks its class loader for */
	private static final String[][] LOADERS = {
			{ "/streamer", "app.streamer.servlet.jiInternalDefaultStreamerServlet" },
			{ "/redaction", "ji.server.burner.jiInternalDefaultRedactionServlet" },
			{ "/burner", "ji.server.burner.jiInternalDefaultRedactionServlet" },
			{ "/upload", "ji.server.control.ViewOneInternalUploadServlet" },
			{ "/ce", "ji.filenet.jiInternalViewOneCEServlet" },
			{ "/fnredaction", "ji.filenet.workplace.jiInternalFilenetRedactionServlet" },
			{ "/viewone", "ji.server.control.ViewOnePlatformService" } };

	@Test
	public void warStartsAndEveryServletLoadsItsInternalServlet() throws Exception {
		File war = new File(System.getProperty("war.dir", "target/jiserver-4.0.65"));
		assertTrue(new File(war, "WEB-INF/lib/jiserver.jar").isFile());
		assertTrue(new File(war, "WEB-INF/lib/jiserver-external.jar").isFile());
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(0);
		server.addConnector(connector);
		WebAppContext app = new WebAppContext(war.getPath(), "/");
		File tmp = new File("target/start-it-tmp");
		tmp.mkdirs();
		app.setTempDirectory(tmp);
		server.setHandler(app);
		PrintStream out = System.out;
		ByteArrayOutputStream seen = new ByteArrayOutputStream();
		System.setOut(new PrintStream(seen, true));
		try {
			server.start();
		} finally {
			System.setOut(out);
		}
		out.print(seen);
		try {
			String started = seen.toString();
			assertTrue(started.contains("Initialize jiServerInitialisationListener"));
			assertTrue(started.contains("Initialize IViewProLocalisation"));
			assertTrue(started.contains("XML TransformerFactory Created"));
			assertTrue(!started.contains("Cannot find jar") && !started.contains("Wrong version"));
			int port = connector.getLocalPort();
			for (String[] loader : LOADERS) {
				HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + loader[0]).openConnection();
				c.setInstanceFollowRedirects(false);
				int status = c.getResponseCode();
				InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
				String body = in == null ? "" : new String(in.readAllBytes(), "ISO-8859-1");
				// the loader built its class loader (the partner jar's version check passed) and
				// loaded its internal servlet, which answers (behind the refused licence)
				assertTrue(loader[0], !started.contains("load class - " + loader[1]) && !started.contains("Failed to load " + loader[1]));
				assertTrue(loader[0] + " answered " + status, status < 500);
				if (loader[0].equals("/viewone"))
					assertTrue(c.getHeaderField("Location").contains("op=showerror"));
				else
					assertTrue(loader[0] + ": " + body, body.contains("icense") || body.contains("is running"));
			}
			// a navigator plug-in's calls reach the platform by reflection; past the JDK's inflation threshold
			// (15 calls) the generated accessors must still resolve through the bootstrap's class loader
			Class<?> facadeType = app.getClassLoader().loadClass("ji.server.navigator.NavigatorFacade");
			Object facade = app.getClassLoader().loadClass("ji.server.navigator.NavigatorFacadeFactory")
					.getMethod("getPlatformService").invoke(null);
			Method startupError = facadeType.getMethod("getStartupError", String.class, String.class);
			Object first = startupError.invoke(facade, null, null);
			for (int i = 0; i < 20; i++) {
				assertEquals("call " + i, Boolean.TRUE, facadeType.getMethod("isStartupError", String.class, String.class).invoke(facade, null, null));
				assertEquals("call " + i, first, startupError.invoke(facade, null, null));
			}
		} finally {
			server.stop();
		}
	}
}
