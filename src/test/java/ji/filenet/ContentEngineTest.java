/*
 * Checks two content-engine pieces without a running server: reading Workplace role names from a
 * stubbed servlet session, and finding and reading the connection settings file. The session and
 * request are dynamic proxies that answer only getAttribute and getSession and return null for any
 * other method. The second test writes a settings file into a temporary folder and expects
 * CeConfig.load to fall back to that folder when the first path is missing. It also expects an
 * incomplete document id to be rejected.
 */
package ji.filenet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.streamer.servlet.ConfigurableServlet;
import ji.ce.CeConfig;
import ji.ce.DocumentId;
import ji.filenet.workplace.WorkplaceRoleProvider;

/**
 * The Workplace roles and content-engine settings the Workplace control rests on (its functions are
 * tested through the control in ji.server.control.LocalUploadTest).
 */
public class ContentEngineTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void workplaceSessionGivesRoleNames() throws Exception {
		final Map<String, Object> attrs = new HashMap<String, Object>();
		attrs.put("wcm.userId", "alice");
		attrs.put("wcm.roles", "Author, Redactor");
		// The proxy answers getAttribute from attrs and gives null for every other method, so the
		// provider can rely only on the two wcm attributes.
		final HttpSession session = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(),
				new Class[] { HttpSession.class }, (proxy, m, args) -> "getAttribute".equals(m.getName()) ? attrs.get(args[0]) : null);
		HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
				new Class[] { HttpServletRequest.class }, (proxy, m, args) -> m.getName().equals("getSession") ? session : null);
		// The comma-and-space separated wcm.roles value is expected to be split and trimmed into
		// two names, in their original order.
		assertEquals(Arrays.asList("Author", "Redactor"), new WorkplaceRoleProvider().getRoleNames(req));
	}

	@Test
	public void connectionSettingsAreLookedForInTheWebAppThenTheConfigurationDirectory() throws Exception {
		File dir = tmp.newFolder("cfg");
		// where the settings file is looked for: a context path in the web app, an absolute path outside it as it is
		ServletContextHandler war = new ServletContextHandler();
		war.setResourceBase("src/main/webapp");
		assertEquals(new File("src/main/webapp").getAbsolutePath(), ConfigurableServlet.resolveContextPath(war.getServletContext(), "/"));
		assertEquals(dir.getPath(), ConfigurableServlet.resolveContextPath(war.getServletContext(), dir.getPath()));
		OutputStream out = new FileOutputStream(new File(dir, "WcmApiConfig.properties"));
		out.write("RemoteServerUrl=cemp:http://localhost:9080/wsi/\njaasConfigurationName=FileNetP8WSI\n".getBytes("US-ASCII"));
		out.close();
		// The first path does not exist, so both expected values can only come from the file just
		// written into dir.
		CeConfig c = CeConfig.load(new File(tmp.getRoot(), "missing/WcmApiConfig.properties").getPath(), dir.getPath());
		assertEquals("FileNetP8WSI", c.getStanza());
		assertEquals("cemp:http://localhost:9080/wsi/", c.getUri());
		try {
			// A map holding only a vsId, with null as the second argument, is expected to be
			// rejected with IllegalArgumentException.
			DocumentId.parse(Map.of("vsId", "{1}"), null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
