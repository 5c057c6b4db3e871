/*
 * Checks how op values choose a module. Static assertions pin down MultipartParser.normalize and
 * ParameterUtil.clean for dotted com entry ops, plain ops, and null or blank ops. A separate test
 * starts a Jetty server on a free local port whose only servlet, Front, hands every request to a
 * ViewOnePlatformService. Through it, every op, known or not, must come back as a 302 to
 * showerror, and showerror itself must answer with a script alert.
 */
package ji.server.control;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.net.multipart.MultipartParser;
import ji.net.multipart.ParameterUtil;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

/**
 * The op rules the platform front servlet dispatches on: the module named by op, and for the
 * dotted client entry ops the module "com", whose servlet then picks its entry without "com.".
 */
public class PlatformDispatchTest {

	@Test
	public void entryOpsGoToModuleComWhichFindsTheirEntry() {
		// normalize trims and folds case and keeps only the part before the first dot, so both
		// spellings select module "com".
		assertEquals("com", MultipartParser.normalize("com.viewone.htmlviewer"));
		assertEquals("com", MultipartParser.normalize(" COM.viewone.clientlogger"));
		// clean drops the leading "com." whatever its case, lowercases the rest and trims, leaving
		// the entry name the com servlet looks up.
		assertEquals("viewone.htmlviewer", ParameterUtil.clean("com.viewone.htmlviewer"));
		assertEquals("viewone.clientlogger", ParameterUtil.clean("Com.ViewOne.ClientLogger "));
	}

	@Test
	public void plainOpsNameTheirModuleAndBlankFallsBackToTheDefault() {
		assertEquals("resource", MultipartParser.normalize(" Resource "));
		assertEquals("clientlog", MultipartParser.normalize("clientlog"));
		// A null or whitespace-only op normalizes to null, which a dispatcher must then replace
		// with its default module.
		assertNull(MultipartParser.normalize(null));
		assertNull(MultipartParser.normalize("  "));
	}

	/** The front servlet's part: the service obtained as ViewOneServlet obtains it, requests passed on. */
	public static class Front extends HttpServlet {
		ViewOnePlatformService platform;

		public void init() throws ServletException {
			// The service is obtained from this servlet's own config, so the platform sees the
			// servlet name "viewone" given to its holder.
			platform = ViewOnePlatformService.getInstance(getServletConfig(), null);
		}

		protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
			platform.service(req, res);
		}
	}

	@Test
	public void withEveryLicenceRefusedEachOpIsSentToShowError() throws Exception {
		File root = Files.createTempDirectory("platform").toFile();
		Server server = new Server();
		ServerConnector c = new ServerConnector(server);
		c.setHost("127.0.0.1");
		c.setPort(0);
		server.addConnector(c);
		ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SESSIONS);
		ctx.setContextPath("/");
		ctx.setResourceBase(root.getPath());
		ctx.setAttribute("javax.servlet.context.tempdir", root);
		// The wildcard mapping sends every path under /viewone to Front.
		ctx.addServlet(new ServletHolder("viewone", new Front()), "/viewone/*");
		server.setHandler(ctx);
		server.start();
		try {
			String base = "http://127.0.0.1:" + c.getLocalPort() + "/viewone";
			// "nosuchop" names no module, yet it must be answered the same way as the real ones.
			for (String op : new String[] { "file", "resource", "nosuchop" }) {
				HttpURLConnection h = (HttpURLConnection) new URL(base + "?op=" + op + "&x=1").openConnection();
				// Redirects are not followed, so the 302 status and its Location header stay
				// readable.
				h.setInstanceFollowRedirects(false);
				assertEquals(302, h.getResponseCode());
				String to = h.getHeaderField("Location");
				// The redirect must carry the refused op as source_op and keep the caller's other
				// parameters, here x=1.
				assertTrue(to, to.contains("op=showerror") && to.contains("source_op=" + op) && to.contains("x=1"));
			}
			// This request follows redirects by default, and showerror must reply with a body that
			// opens a window.alert call.
			HttpURLConnection h = (HttpURLConnection) new URL(base + "?op=showerror&source_op=com.viewone.htmlviewer").openConnection();
			String alert = new String(h.getInputStream().readAllBytes(), "UTF-8");
			assertTrue(alert, alert.startsWith("window.alert('"));
		} finally {
			server.stop();
		}
	}
}
