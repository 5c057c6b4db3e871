package ji.server.control;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.logging.jiLogManagerProxy;
import ji.logging.jiLogger;
import ji.server.repository.LocalUploadControl;
import view.util.BurnParameters;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The ticketed local upload and the permissions of the basic control servlet's server functions
 * (LocalUploadControl with the basic servlet's defaults), taken through a multipart POST as the
 * control servlet's handleMultipartPost/handle take them: body parsed with a LocalUploadHandler,
 * server functions bound, handler chosen by the op. The Workplace server functions (on the stand-in
 * engine) refuse a request without a session user.
 */
public class LocalUploadTest {

	public static class Control extends HttpServlet {
		final HashMap handlers = new HashMap();
		final jiLogger logger = new jiLogManagerProxy("control");
		ViewOneControlBase functions;
		File tempDir;

		public void init() throws ServletException {
			Properties p = new Properties();
			p.setProperty("repositoryType", "file");
			p.setProperty("serverFunctions", "localUpload");
			p.setProperty("docRepositoryRoot", getServletContext().getInitParameter("root") + "/upload");
			p.setProperty("temporaryRepository", "true");
			p.setProperty("defaultPermissions", "redacttofile,print");
			tempDir = new File(getServletContext().getInitParameter("root"), "tmp");
			tempDir.mkdirs();
			try {
				functions = getInitParameter("stanza") == null
						? new LocalUploadControl("control", new BurnParameters(p, false, true, false), logger)
						: new ji.filenet.workplace.WorkplaceViewOneControl(getServletConfig(), "control", new BurnParameters(p, false, true, false), logger);
			} catch (ji.server.util.InitException e) {
				throw new ServletException(e);
			}
			functions.configure(getServletContext());
			functions.registerHandlers(handlers);
			functions.loadRoles();
		}

		protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
			MultipartControlRequest r = null;
			try {
				r = new MultipartControlRequest("control", req, res, logger, false,
						new LocalUploadHandler(tempDir, "control", req.getSession(), "iviewProControlDoc_"));
				functions.process(r);
				String op = r.getAlternateModuleName();
				RequestHandler h = (RequestHandler) handlers.get(op);
				if (!functions.isServerFunction(op) || h == null)
					throw new IOException("Unknown op request:  " + op);
				h.handle(r);
			} catch (Exception e) {
				res.addHeader("X-Server-Error", e.getMessage());
				res.sendError(500);
			} finally {
				if (r != null)
					r.release();
			}
		}
	}

	private static Server server;
	private static String url;

	@BeforeClass
	public static void start() throws Exception {
		CookieHandler.setDefault(new CookieManager());
		File root = Files.createTempDirectory("control").toFile();
		new File(root, "upload").mkdir();
		server = new Server();
		ServerConnector c = new ServerConnector(server);
		c.setHost("127.0.0.1");
		c.setPort(0);
		server.addConnector(c);
		ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SESSIONS);
		ctx.setContextPath("/");
		ctx.setInitParameter("root", root.getPath());
		ctx.setAttribute("javax.servlet.context.tempdir", root);
		ctx.addServlet(new ServletHolder(new Control()), "/control");
		ServletHolder ce = new ServletHolder(new Control());
		ce.setInitParameter("stanza", "FileNetP8WSI");
		ce.setInitParameter("uri", "file:" + root.getPath());
		ctx.addServlet(ce, "/ce");
		server.setHandler(ctx);
		server.start();
		url = "http://127.0.0.1:" + c.getLocalPort() + "/control";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		CookieHandler.setDefault(null);
	}

	/** Posts the fields (name, value; a value of byte[] is sent as a file) and returns the reply. */
	private static String post(Object... fields) throws Exception {
		return postTo(url, fields);
	}

	private static String postTo(String url, Object... fields) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int i = 0; i < fields.length; i += 2) {
			b.write(("--XyZ\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"").getBytes("UTF-8"));
			if (fields[i + 1] instanceof byte[]) {
				b.write("; filename=\"a.bin\"\r\nContent-Type: application/octet-stream\r\n\r\n".getBytes("UTF-8"));
				b.write((byte[]) fields[i + 1]);
			} else {
				b.write(("\r\n\r\n" + fields[i + 1]).getBytes("UTF-8"));
			}
			b.write("\r\n".getBytes("UTF-8"));
		}
		b.write("--XyZ--\r\n".getBytes("UTF-8"));
		try (OutputStream out = c.getOutputStream()) {
			b.writeTo(out);
		}
		assertEquals(c.getHeaderField("X-Server-Error"), 200, c.getResponseCode());
		return new String(c.getInputStream().readAllBytes(), "ISO-8859-1");
	}

	@Test
	public void ticketedUploadIsReturnedByGetDocWithTicket() throws Exception {
		String ticket = post("op", "localuploadticket", "accept", "multipart/form-data");
		Matcher m = Pattern.compile("docId=([^\\r\\n]+)").matcher(ticket);
		assertTrue(ticket, m.find());
		String docId = java.net.URLDecoder.decode(m.group(1), "UTF-8");
		byte[] data = "%PDF- not really, but bytes\u0000\u00ff".getBytes("ISO-8859-1");
		String uploaded = post("op", "localupload", "accept", "multipart/form-data", "docId", docId, "localupload", data);
		assertTrue(uploaded, uploaded.contains("getdocwithticket"));
		// the ticket (docId) of getdocwithticket is a request parameter, not a form field
		String doc = postTo(url + "?docId=" + docId, "op", "getdocwithticket", "accept", "multipart/form-data");
		assertTrue(doc, doc.contains(new String(data, "ISO-8859-1")));
	}

	@Test
	public void userPermissionsAreThoseOfTheConfiguredRole() throws Exception {
		String reply = post("op", "getuserpermissions", "accept", "multipart/form-data");
		assertTrue(reply, reply.contains("userrole=defaultPermissions"));
		assertTrue(reply, reply.contains("userpermission=redacttofile"));
		assertTrue(reply, reply.contains("userpermission=print"));
	}

	@Test
	public void workplaceRequestWithoutASessionUserIsRefused() throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url.replace("/control", "/ce")).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
		try (OutputStream out = c.getOutputStream()) {
			out.write("--XyZ\r\nContent-Disposition: form-data; name=\"op\"\r\n\r\ngetdocprops\r\n--XyZ--\r\n".getBytes("UTF-8"));
		}
		assertEquals(401, c.getResponseCode());
	}
}
