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
import ji.server.util.ServerContextHolder;
import view.util.BurnParameters;

import com.filenet.api.collection.ContentElementList;
import com.filenet.api.constants.AutoClassify;
import com.filenet.api.constants.CheckinType;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.Document;
import com.filenet.api.core.Factory;
import com.filenet.api.core.ObjectStore;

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
 * server functions bound, handler chosen by the op. The Workplace server functions (WorkplaceViewOneControl
 * on the stand-in engine that the war's own WEB-INF/WcmApiConfig.properties names, behind the CE servlet's
 * licence check) run as the Workplace session's user and refuse a request without one.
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
			p.setProperty("serverFunctions", !"ce".equals(getServletName()) ? "localUpload" : "redacttorepository,upload,getconversationdata");
			p.setProperty("docRepositoryRoot", getServletContext().getInitParameter("root") + "/upload");
			p.setProperty("temporaryRepository", "true");
			p.setProperty("defaultPermissions", "redacttofile,print");
			tempDir = new File(getServletContext().getInitParameter("root"), "tmp");
			tempDir.mkdirs();
			try {
				functions = !"ce".equals(getServletName())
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
				ServerContextHolder.clear();
			}
		}
	}

	private static Server server;
	private static String url;
	private static File ceRoot;

	@BeforeClass
	public static void start() throws Exception {
		CookieHandler.setDefault(new CookieManager());
		File root = Files.createTempDirectory("control").toFile();
		new File(root, "upload").mkdir();
		System.setProperty("java.io.tmpdir", root.getPath()); // the war's RemoteServerUrl ce-store lies under it
		ceRoot = new File(root, "ce-store");
		new File(ceRoot, "OS1").mkdirs();
		Files.write(new File(ceRoot, "users.properties").toPath(), "alice=pw\n".getBytes("US-ASCII"));
		server = new Server();
		ServerConnector c = new ServerConnector(server);
		c.setHost("127.0.0.1");
		c.setPort(0);
		server.addConnector(c);
		ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SESSIONS);
		ctx.setContextPath("/");
		ctx.setResourceBase("src/main/webapp");
		ctx.setInitParameter("root", root.getPath());
		ctx.setAttribute("javax.servlet.context.tempdir", root);
		final Control control = new Control();
		ctx.addServlet(new ServletHolder(control), "/control");
		ctx.addServlet(new ServletHolder(new HttpServlet() { // posts to the control servlet in-process, as a burn posts to a daejaservlet:// upload URL
			protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
				String id = "control/" + req.hashCode();
				ji.server.protocol.daejaservlet.Handler.registerServlet("upload/control", control);
				ji.server.protocol.daejaservlet.Handler.registerRequest(id, req, res);
				try {
					File doc = new File(root, "inprocess.bin");
					Files.write(doc.toPath(), DOCUMENT);
					ji.net.multipart.MultipartUploader u = new ji.net.multipart.MultipartUploader("control",
							UrlFactory.toUrl("daejaservlet://upload/" + id), null, new ji.net.multipart.FileMultipartData(root, "control"));
					u.addParameter("op", "localupload");
					u.addParameter("accept", "multipart/form-data");
					u.addParameter("docId", req.getParameter("docId"));
					u.addPart("localupload", new ji.net.multipart.Part(new ji.net.multipart.PartHeaders(), doc));
					res.getWriter().print(u.post() == null ? "posted" : "failed");
				} finally {
					ji.server.protocol.daejaservlet.Handler.unRegisterRequest(id);
				}
			}
		}), "/inprocess");
		ServletHolder ce = new ServletHolder("ce", new Control());
		ctx.addServlet(ce, "/ce");
		ctx.addServlet(new ServletHolder(new HttpServlet() { // the Workplace sign-in: the user in the session
			protected void doGet(HttpServletRequest req, HttpServletResponse res) {
				req.getSession().setAttribute("wcm.userId", "alice");
				req.getSession().setAttribute("wcm.password", "pw");
			}
		}), "/signin");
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
		c.setReadTimeout(30000);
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

	/** A new upload ticket: the docId that localuploadticket answers. */
	private static String ticket() throws Exception {
		String ticket = post("op", "localuploadticket", "accept", "multipart/form-data");
		Matcher m = Pattern.compile("docId=([^\\r\\n]+)").matcher(ticket);
		assertTrue(ticket, m.find());
		String docId = java.net.URLDecoder.decode(m.group(1), "UTF-8");
		return docId;
	}

	@Test
	public void ticketedUploadIsReturnedByGetDocWithTicket() throws Exception {
		String docId = ticket();
		byte[] data = "%PDF- not really, but bytes\u0000\u00ff".getBytes("ISO-8859-1");
		String uploaded = post("op", "localupload", "accept", "multipart/form-data", "docId", docId, "localupload", data);
		assertTrue(uploaded, uploaded.contains("getdocwithticket"));
		// the ticket (docId) of getdocwithticket is a request parameter, not a form field
		String doc = postTo(url + "?docId=" + docId, "op", "getdocwithticket", "accept", "multipart/form-data");
		assertTrue(doc, doc.contains(new String(data, "ISO-8859-1")));
	}

	/** 8 KiB, every byte value: more than the in-process connection's pipe holds at once. */
	private static final byte[] DOCUMENT = new byte[8192];
	static {
		for (int i = 0; i < DOCUMENT.length; i++)
			DOCUMENT[i] = (byte) i;
	}

	@Test
	public void ticketedUploadPostedInProcessIsReturnedWhole() throws Exception {
		String docId = ticket();
		HttpURLConnection c = (HttpURLConnection) new URL(url.replace("/control", "/inprocess") + "?docId=" + docId).openConnection();
		c.setReadTimeout(30000);
		assertEquals("posted", new String(c.getInputStream().readAllBytes(), "UTF-8"));
		String doc = postTo(url + "?docId=" + docId, "op", "getdocwithticket", "accept", "multipart/form-data");
		assertTrue(doc.contains(new String(DOCUMENT, "ISO-8859-1")));
	}

	@Test
	public void getDocWithAnUnknownTicketAnswersNotFound() throws Exception {
		String doc = postTo(url + "?docId=nosuchticket", "op", "getdocwithticket", "accept", "multipart/form-data");
		assertTrue(doc, doc.contains("error=%5B1401%5D"));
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
		((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
		HttpURLConnection c = (HttpURLConnection) new URL(url.replace("/control", "/ce")).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
		try (OutputStream out = c.getOutputStream()) {
			out.write("--XyZ\r\nContent-Disposition: form-data; name=\"op\"\r\n\r\ngetdocprops\r\n--XyZ--\r\n".getBytes("UTF-8"));
		}
		assertEquals(401, c.getResponseCode());
	}

	private static String ce(String query, Object... fields) throws Exception {
		assertEquals(200, ((HttpURLConnection) new URL(url.replace("/control", "/signin")).openConnection()).getResponseCode());
		return java.net.URLDecoder.decode(postTo(url.replace("/control", "/ce" + query), fields), "UTF-8");
	}

	private static String docProps(String id) throws Exception {
		return ce("?objectStoreName=OS1&id=" + id.replace("{", "%7B").replace("}", "%7D"), "op", "getdocprops", "accept", "multipart/form-data");
	}

	private static String upload(String id, String increment) throws Exception {
		return ce("", "op", "upload", "accept", "multipart/form-data", "originalDocURL",
				"http://localhost/Workplace/getContent?objectStoreName=OS1&id=" + id, "saveType", "replaceDoc",
				"versionIncrement", increment, "newDocument", (increment + id).getBytes("US-ASCII"));
	}

	/** The content of the version now current, which must be the bytes the upload of id sent. */
	private static String currentContent(String id, String increment) throws Exception {
		assertEquals(increment + id, new String(Files.readAllBytes(new File(ceRoot, "OS1/docs/" + current() + ".content").toPath()), "US-ASCII"));
		return current();
	}

	private static ObjectStore store(String name) {
		return Factory.ObjectStore.fetchInstance(Factory.Domain.fetchInstance(Factory.Connection.getConnection(ceRoot.getPath()), null, null), name, null);
	}

	/** The document version of the store marked current. */
	private static String current() throws Exception {
		for (File f : new File(ceRoot, "OS1/docs").listFiles()) {
			Properties p = new Properties();
			p.load(Files.newInputStream(f.toPath()));
			if ("true".equals(p.getProperty("IsCurrentVersion")))
				return p.getProperty("Id");
		}
		return null;
	}

	@Test
	public void workplaceUserChecksInMinorAndMajorVersionsThatGetDocPropsReports() throws Exception {
		Document d = Factory.Document.createInstance(store("OS1"), null);
		ContentTransfer ct = Factory.ContentTransfer.createInstance();
		ct.setCaptureSource(new java.io.ByteArrayInputStream("%PDF-1.4".getBytes("US-ASCII")));
		ct.set_ContentType("application/pdf");
		ContentElementList l = Factory.ContentElement.createList();
		l.add(ct);
		d.set_ContentElements(l);
		d.checkin(AutoClassify.DO_NOT_AUTO_CLASSIFY, CheckinType.MAJOR_VERSION);
		d.save(RefreshMode.REFRESH);
		String id = d.get_Id().toString();
		File props = new File(ceRoot, "OS1/docs/" + id + ".properties");
		Files.write(props.toPath(), "Access.alice=65\n".getBytes("US-ASCII"), java.nio.file.StandardOpenOption.APPEND); // READ | MINOR_VERSION

		String reply = docProps(id);
		for (String s : new String[] { "version=1.0;1769", "canmajor=false", "canminor=true", "writable=false", "mime-type=application/pdf", "currentversion=true;1770" })
			assertTrue(reply, reply.contains(s));
		reply = upload(id, "minor");
		assertFalse(reply, reply.contains("errorMessage"));
		String v2 = currentContent(id, "minor");
		assertFalse(id.equals(v2));
		reply = docProps(v2);
		assertTrue(reply, reply.contains("version=1.1;1769") && reply.contains("currentversion=true"));
		assertTrue(docProps(id).contains("currentversion=false"));

		// engine errors: the replaced version is no longer current; a major version is not alice's right
		reply = upload(id, "minor");
		assertTrue(reply, reply.contains("errorMessage") && reply.contains("1754"));
		reply = upload(v2, "major");
		assertTrue(reply, reply.contains("E_ACCESS_DENIED"));
		assertEquals(v2, current());
		reply = docProps(v2); // the refused check-in left the document as it was, not reserved
		assertTrue(reply, reply.contains("version=1.1;1769") && !reply.contains("reserved"));

		// with the major right the next upload of it is stored
		Files.write(new File(ceRoot, "OS1/docs/" + v2 + ".properties").toPath(), "Access.alice=69\n".getBytes("US-ASCII"), java.nio.file.StandardOpenOption.APPEND);
		reply = upload(v2, "major");
		assertFalse(reply, reply.contains("errorMessage"));
		assertTrue(docProps(currentContent(v2, "major")).contains("version=2.0;1769"));
	}

	@Test
	public void workplaceUploadOfAnEmptyFileIsAnsweredWithItsError() throws Exception {
		String reply = ce("", "op", "upload", "accept", "multipart/form-data", "originalDocURL",
				"http://localhost/Workplace/getContent?objectStoreName=OS1&id={1}", "saveType", "replaceDoc",
				"newDocument", new byte[0]);
		assertTrue(reply, reply.contains("errorMessage") && reply.contains("1107"));
	}

	@Test
	public void conversationDataResolvesTheFolderPathInTheStoreHoldingIt() throws Exception {
		new File(ceRoot, "OS1/folders/A").mkdirs();
		new File(ceRoot, "OS2/folders/A/B").mkdirs();
		String reply = ce("", "op", "getconversationdata", "accept", "multipart/form-data", "folders", "/os/A/B");
		assertTrue(reply, reply.contains("folderId=" + Factory.Folder.fetchInstance(store("OS2"), "/A", null).get_Id() + ", name=A"));
		assertTrue(reply, reply.contains("folderId=" + Factory.Folder.fetchInstance(store("OS2"), "/A/B", null).get_Id() + ", name=B"));
		assertFalse(reply, reply.contains("errormessage"));
		assertFalse(ce("", "op", "getconversationdata", "accept", "multipart/form-data", "folders", "/os/A/C").contains("environment"));
	}
}
