package ji.server.burner;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.util.PDFTextStripper;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import ji.annotate.Annotation;
import ji.annotate.AnnotationItem;
import ji.decoder.pdf.jiPdfBoxDecoder;
import ji.document.DocumentModel;
import ji.io.LicenseSession;
import ji.io.TempFileManager;
import ji.logging.jiLogger;
import view.toolkit.BaseToolkit;

/**
 * The burner's jobs, begun behind its licence checks: the tests drive the code those checks guard
 * (jiBurner's burn of opened pages, jiPdfRedactionWriter's engine runs) on documents they make.
 */
public class BurnerJobsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String SPEC = "<burnspec version=\"1.2\"><annotations format=\"burnSpec1\">"
		+ "<annotation type=\"REDACT\" page=\"2\" x=\"20\" y=\"30\" width=\"60\" height=\"40\" color=\"0\"/>"
		+ "<annotation type=\"TEXT\" page=\"2\" x=\"100\" y=\"120\" width=\"90\" height=\"40\" fontsize=\"28\" text=\"XXXX\"/>"
		+ "</annotations></burnspec>";

	static final jiLogger LOG = new jiLogger() {
		public void log(String s) {}
		public void log(String s, Throwable t) {}
	};

	@Test
	public void licenceChecksRefuse() throws Exception
	{
		jiBurner b = new jiBurner(tmp.getRoot().getPath(), tmp.newFolder().getPath(), "lic", null, null);
		assertFalse(b.isLicenseOK());
		// one with no burn cache path of its own gets the default working directory
		assertFalse(new jiBurner(tmp.getRoot().getPath(), null, "lic", null, null).isLicenseOK());
		assertNull(b.burnAnnotationsFromIni(new String[] { tmp.newFile("in.tif").getPath() }, "V!RF", -1));
		jiPdfRedactionWriter w = new jiPdfRedactionWriter();
		w.init(toolkit("pdfrefused"), "pdfrefused", null);
		assertFalse(w.burn(tmp.newFile("in.pdf").getPath(), tmp.getRoot() + "/out.pdf", new Annotation("x"), null, null, null, 0, 100));
		assertFalse(new File(tmp.getRoot(), "out.pdf").exists());
	}

	@Test
	public void burnSpecBurntIntoPage2OfTiff() throws Exception
	{
		BufferedImage[] out = readTiff(burn(SPEC, null));
		assertEquals(2, out.length);
		assertEquals(0, out[1].getRaster().getSample(50, 50, 0));          // inside the redaction box
		assertEquals(255, out[1].getRaster().getSample(10, 10, 0));        // outside it
		assertTrue(dark(out[1], 100, 120, 90, 40) > 20);                    // the note's text
		assertEquals(0, dark(out[0], 0, 0, 200, 200));                      // page 1 untouched
	}

	@Test
	public void fnxmlSpecConvertedAndBurnt() throws Exception
	{
		String fnxml = "<FnAnnotations><PropDesc F_CLASSNAME=\"REDACT\" F_PAGENUMBER=\"2\" F_X=\"20\" F_Y=\"30\""
			+ " F_WIDTH=\"60\" F_HEIGHT=\"40\" F_COLOR=\"0\"/></FnAnnotations>";
		AnnotationXslConverter c = new AnnotationXslConverter(tmp.getRoot(), "doc", "UTF-8", null,
			new File("src/main/webapp/WEB-INF/xsl/Annot.xsl").getPath(), LOG, null);
		ByteArrayOutputStream ini = new ByteArrayOutputStream();
		c.transform(false, new ByteArrayInputStream(fnxml.getBytes("UTF-8")), ini, false, null);
		String text = ini.toString("UTF-8");
		assertTrue(text, text.contains("[REDACT]"));
		BufferedImage[] out = readTiff(burn(null, "V!RF" + text));
		assertEquals(0, out[1].getRaster().getSample(50, 50, 0));
		assertEquals(0, dark(out[0], 0, 0, 200, 200));
	}

	@Test
	public void pdfRedactedByInstalledEngine() throws Exception
	{
		Licensed w = new Licensed();
		w.init(toolkit("pdfredact"), "pdfredact", null);
		Hashtable p = new Hashtable();
		p.put("PAGE", "2"); p.put("X", "311"); p.put("Y", "222"); p.put("WIDTH", "144"); p.put("HEIGHT", "44"); p.put("COLOR", "0");
		Annotation a = new Annotation("pdfredact");
		a.add(new AnnotationItem("REDACT", p));
		File out = new File(tmp.getRoot(), "out.pdf");
		assertTrue(w.burn(textPdf(tmp.getRoot()).getPath(), out.getPath(), a, null, null, null, 0, 100));
		assertRedacted(out);
	}

	/** A PDF of two pages, each with the line "Page n SECRET words" in 12 point Helvetica at (72,700). */
	static File textPdf(File dir) throws Exception
	{
		File pdf = new File(dir, "two.pdf");
		PDDocument doc = new PDDocument();
		for (int i = 1; i <= 2; i++) {
			PDPage page = new PDPage();
			doc.addPage(page);
			PDPageContentStream cs = new PDPageContentStream(doc, page);
			cs.beginText();
			cs.setFont(PDType1Font.HELVETICA, 12);
			cs.moveTextPositionByAmount(72, 700);
			cs.drawString("Page " + i + " SECRET words");
			cs.endText();
			cs.close();
		}
		doc.save(pdf.getPath());
		doc.close();
		return pdf;
	}

	/**
	 * The redaction (311,222)+(144,44) pixels at 200 dpi, (112,696)-(164,712) in points, took SECRET
	 * off page 2 and left black there; the rest of page 2 and page 1 keep their text.
	 */
	static void assertRedacted(File pdf) throws Exception
	{
		PDDocument doc = PDDocument.load(pdf);
		try {
			PDFTextStripper text = new PDFTextStripper();
			text.setEndPage(1);
			assertEquals("Page 1 SECRET words", text.getText(doc).trim());
			text.setStartPage(2);
			text.setEndPage(2);
			assertEquals("Page 2 words", text.getText(doc).trim().replaceAll("\\s+", " "));
			BufferedImage p2 = ((PDPage) doc.getDocumentCatalog().getAllPages().get(1)).convertToImage(BufferedImage.TYPE_INT_RGB, 72);
			assertEquals(0, p2.getRGB(138, 88) & 0xffffff);
		} finally {
			doc.close();
		}
	}

	/** The engine installed once for the JVM, as the writers' shared installer keeps it. */
	@ClassRule
	public static TemporaryFolder engine = new TemporaryFolder();

	/**
	 * jiPdfRedactionWriter's burn as it goes on once its licence check has passed: the engine
	 * installed from the archive the build packs, then one engine run for the (black) redactions.
	 */
	static class Licensed extends jiPdfRedactionWriter
	{
		DocumentModel model;
		String id;

		public boolean init(DocumentModel dm, String conversationId, String prepend) throws Exception
		{
			model = dm;
			id = conversationId;
			return super.init(dm, conversationId, prepend);
		}

		public boolean burn(String in, String out, Annotation a, ji.image.PageBitmap page, ji.v1event.ProgressListener l, String text,
			int start, int end) throws Exception
		{
			Field f = jiPdfRedactionWriter.class.getDeclaredField("platform");
			f.setAccessible(true);
			String dir = engine.getRoot().getPath();
			assertNull(((PdfRedactionInstaller) f.get(null)).installEngine(LOG, model, id, view.util.SystemPaths.getTempPath(), dir));
			ArrayList items = new ArrayList();
			for (int i = 0; i < a.getCount(); i++)
				items.add(a.getAnnotation(i));
			Method m = jiPdfRedactionWriter.class.getDeclaredMethod("burnAnnotations", String.class, String.class, ArrayList.class,
				Color.class, jiPdfBoxDecoder.PageInfo[].class, TempFileManager.class, Vector.class);
			m.setAccessible(true);
			String burnt = (String) m.invoke(this, dir, in, items, Color.black, jiPdfBoxDecoder.readPageInfos(model, id, in),
				TempFileManager.getInstance(id), new Vector());
			assertNotNull(getErrorMessage(), burnt);
			Files.copy(new File(burnt).toPath(), new File(out).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			return true;
		}
	}

	/**
	 * The redaction servlet as deployed, refusing every licence; a request to /behind is served
	 * as serveRequest serves a burn once the licence check has passed, by a pooled burner that
	 * PooledBurner's constructor call made, stepped past jiBurner's licence result.
	 */
	public static class Behind extends jiInternalDefaultRedactionServlet
	{
		protected void serveRequest(HttpServletRequest q, HttpServletResponse r, ji.streamer.client.RequestContext c)
			throws ji.net.InvalidRequestException, java.io.IOException, ji.streamer.splitter.SplitterException,
			javax.servlet.ServletException, ji.server.util.InitException
		{
			if ("/redaction".equals(q.getServletPath()))
				super.serveRequest(q, r, c);
			else
				burnAnnotations(r, (app.streamer.servlet.BurnerRequestHandler) c);
		}

		protected ji.pool.Poolable createEntryFactory(LicenseSession l, String r, String w, Hashtable t)
		{
			return new BurnConfig(getLogName(), l, r, w, true, 102400, t) {
				public ji.pool.PoolItem createItem() {
					return new PooledBurner(this, "behind") {
						jiBurner b;
						public ji.burn.jiBurnableDocument acquireDocument() throws Exception {
							if (b == null) {
								ji.document.DocumentFlags.register(getName());
								b = pastLicence(new jiBurner(getName(), config.getSourceName(), config.getPolicyId(), config.getIoSource()), config.getPolicyId());
							}
							b.setBurnListener(((BurnCriteria) getCriteria()).getListener());
							return b;
						}
					};
				}
			};
		}
	}

	/** The upload (control) servlet as deployed, its startup stepped past the refused licence. */
	public static class Control extends ji.server.control.ViewOneInternalUploadServlet
	{
		protected LicenseSession createLicense(java.util.Properties p, javax.servlet.ServletConfig c)
		{
			LicenseSession l = super.createLicense(p, c);
			serverContext = new ji.server.util.MessageCollector(getLogName());
			return l;
		}
	}

	/**
	 * A web app on loopback serving two.tif, the redaction servlet at /redaction, /behind and /batch
	 * (ids from docid), the upload servlet at /upload storing in stored/. The control servlet adds
	 * its request id to the burn and upload URLs; its hosted-servlet addresses are these http ones,
	 * so it hosts none.
	 */
	ServletContextHandler webApp(Server server) throws Exception
	{
		File root = tmp.newFolder("web");
		new File(root, "WEB-INF/lib").mkdirs();
		new File(root, "work").mkdir();
		new File(root, "images").mkdir();
		new File(root, "stored").mkdir();
		writeTiff(new File(root, "two.tif"), page(), page());
		ServerConnector c = new ServerConnector(server);
		c.setHost("127.0.0.1");
		c.setPort(0);
		server.addConnector(c);
		c.open();
		ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SESSIONS);
		ctx.setResourceBase(root.getPath());
		ctx.setAttribute("root", root);
		ctx.setAttribute("base", "http://127.0.0.1:" + c.getLocalPort());
		ServletHolder h = new ServletHolder(new Behind());
		h.setInitParameter("workingPath", new File(root, "work").getPath());
		ctx.addServlet(h, "/redaction");
		ctx.addServlet(h, "/behind/*");
		h = new ServletHolder(new Behind());
		h.setInitParameter("workingPath", new File(root, "work").getPath());
		h.setInitParameter("docIdPrototype", "${docid}");
		ctx.addServlet(h, "/batch");
		h = new ServletHolder(new Control());
		h.setInitParameter("workingPath", new File(root, "work").getPath());
		h.setInitParameter("serverFunctions", "localupload,upload,redacttorepository");
		h.setInitParameter("docRepositoryRoot", new File(root, "stored").getPath());
		h.setInitParameter("redaction.URL", ctx.getAttribute("base") + "/behind");
		h.setInitParameter("upload.URL", ctx.getAttribute("base") + "/upload");
		h.setInitParameter("upload.parameters", "docId");
		h.setInitParameter("redactionURL", ctx.getAttribute("base") + "/behind");
		h.setInitParameter("uploadURL", ctx.getAttribute("base") + "/upload");
		h.setInitParameter("preRedactConversation", ctx.getAttribute("base") + "/prompt");
		ctx.addServlet(h, "/upload/*");
		ctx.addServlet(new ServletHolder(new DefaultServlet()), "/");
		server.setHandler(ctx);
		server.start();
		return ctx;
	}

	/**
	 * Interactive burns: refused at /redaction; behind the check a TIFF comes back in the multipart
	 * reply, black where the redaction is; a PDF burnt PDF to PDF is stored and fetched, its text
	 * under the redaction gone and black there; a bad spec fails.
	 */
	@Test
	public void interactiveBurnThroughTheRedactionServlet() throws Exception
	{
		Server server = new Server();
		ServletContextHandler ctx = webApp(server);
		try {
			String base = (String) ctx.getAttribute("base");
			java.net.HttpURLConnection get = (java.net.HttpURLConnection) new java.net.URL(base + "/redaction").openConnection();
			assertTrue(new String(get.getInputStream().readAllBytes(), "UTF-8").contains("is running"));
			String spec = SPEC.replace("<annotations", "<filename url=\"" + base + "/two.tif\"/><annotations");
			String url = base + "/redaction?cmd=redact&originalDocURL=" + java.net.URLEncoder.encode(base + "/two.tif", "UTF-8");
			java.net.HttpURLConnection refused = post(url, spec, false);
			assertTrue(refused.getHeaderField("X-Error"), refused.getHeaderField("X-Error").contains("#1352"));
			java.net.HttpURLConnection burnt = post(url.replace("/redaction?", "/behind?"), spec, true);
			String type = burnt.getContentType();
			assertTrue(type, type.startsWith("text/v1-multipart-response"));
			File tif = tmp.newFile("burnt.tif");
			Files.write(tif.toPath(), tiffPart(parts(burnt)));
			BufferedImage[] out = readTiff(tif);
			assertEquals(0, out[1].getRaster().getSample(50, 50, 0));
			assertEquals(0, dark(out[0], 0, 0, 200, 200));
			// a PDF named by its URL (the default document id), burnt PDF to PDF (the default) without a
			// multipart reply: stored under images/ by its file name, which the reply gives
			textPdf((File) ctx.getAttribute("root"));
			url = base + "/behind?cmd=redact&originalDocURL=" + java.net.URLEncoder.encode(base + "/two.pdf", "UTF-8");
			spec = "<burnspec version=\"1.2\"><filename url=\"" + base + "/two.pdf\"/><annotations format=\"burnSpec1\">"
				+ "<annotation type=\"REDACT\" page=\"2\" x=\"311\" y=\"222\" width=\"144\" height=\"44\" color=\"0\"/></annotations></burnspec>";
			String reply = new String(post(url, spec, false).getInputStream().readAllBytes(), "UTF-8");
			assertTrue(reply, reply.contains("data:URL:two\n") && reply.contains("Completion:OK:"));
			File pdf = tmp.newFile("burnt.pdf");
			Files.copy(new java.net.URL(base + "/images/two").openStream(), pdf.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			assertRedacted(pdf);
			// a spec that does not parse gets the burn's own failure line
			reply = new String(post(url, "<burnspec><annotations", false).getInputStream().readAllBytes(), "UTF-8");
			assertTrue(reply, reply.contains("Completion:FAILED:#1410"));
		} finally {
			server.stop();
		}
	}

	/**
	 * A scheduled redaction posted to the upload (control) servlet, which asks for input first: queued
	 * with its first status, the id and prompt in a whole multipart reply. The id posted back runs it
	 * as RedactionBurner.attach runs it (the spec posted by RedactionUploader, which names no client
	 * version, to the redaction URL): stored through the upload URL in the file repository, status 49,
	 * the stored document fetched; or, to no repository, the burnt TIFF sent back in the client's
	 * reply. Each reply splits by its boundary and is closed.
	 */
	@Test
	public void queuedRedactionStoredOrSentBack() throws Exception
	{
		Server server = new Server();
		ServletContextHandler ctx = webApp(server);
		try {
			String base = (String) ctx.getAttribute("base");
			for (String dest : new String[] { "repository", "client" }) {
				String spec = SPEC.replace("<annotations", "<filename url=\"" + base + "/two.tif\"/><documentParameter>"
					+ "<parameter name=\"redactionDest\" value=\"" + dest + "\"/><parameter name=\"docId\" value=\"burnt.tif\"/>"
					+ "</documentParameter><annotations");
				String prompt = String.join("", parts(post(base + "/upload", spec, true)));
				assertTrue(prompt, prompt.contains("data:input:" + java.net.URLEncoder.encode(base + "/prompt", "UTF-8"))
					&& prompt.contains("Completion:input:%231702"));
				String id = prompt.replaceAll("(?s).*data:redactionId:(\\S+).*", "$1");
				java.util.List<String> reply = parts(post(base + "/upload?redactionId=" + id, "", true));
				File burnt = tmp.newFile(dest + ".tif");
				if (dest.equals("repository")) {
					assertTrue(reply.toString(), String.join("", reply).contains("redactionComplete"));
					RedactionController rc = (RedactionController) ctx.getServletContext().getAttribute("galranix_redaction_online_manager");
					assertEquals(49, new StatusFile(new File(rc.getTempDir(), id + ".status"), true, null, LOG).getLastEntry().status);
					Files.write(burnt.toPath(), new java.net.URL(base + "/stored/burnt.tif").openStream().readAllBytes());
				} else {
					Files.write(burnt.toPath(), tiffPart(reply));
				}
				BufferedImage[] out = readTiff(burnt);
				assertEquals(0, out[1].getRaster().getSample(50, 50, 0));
				assertEquals(0, dark(out[0], 0, 0, 200, 200));
			}
		} finally {
			server.stop();
		}
	}

	/**
	 * A queued redaction read back from the store, its document parameter changed as a
	 * conversation's answer changes it and saved again: the store holds the change. Run for a client
	 * that is gone, it still fails with status 150.
	 */
	@Test
	public void queuedRedactionSavedAgainKeepsItsChange() throws Exception
	{
		Server server = new Server();
		ServletContextHandler ctx = webApp(server);
		try {
			view.util.ConfigStore cfg = new view.util.ConfigStore();
			cfg.put("repositoryType", "file");
			cfg.put("docRepositoryRoot", new File((File) ctx.getAttribute("root"), "stored").getPath());
			cfg.put("redaction.URL", ctx.getAttribute("base") + "/behind");
			cfg.put("upload.URL", ctx.getAttribute("base") + "/upload");
			RedactionController rc = new RedactionController("saved" + System.nanoTime());
			rc.configure(cfg, ctx.getServletContext(), new ServletBurnContext(ctx.getServletContext(), "/"));
			jiScheduledBurn sb = rc.createScheduledBurn(false);
			new ji.persistence.XmlPersistenceHandler(null).read(sb.getPersistentRoot(), new ByteArrayInputStream(
				("<scheduledredaction>" + SPEC.replace("<annotations", "<documentParameter><parameter name=\"docId\" value=\"first.tif\"/>"
				+ "</documentParameter><annotations") + "</scheduledredaction>").getBytes("UTF-8")));
			String id = rc.saveScheduledBurn(sb).getId();
			sb = rc.getScheduledBurn(id);
			ji.parser.xml.tag.jiDocumentParameterNode p = (ji.parser.xml.tag.jiDocumentParameterNode) sb.getBurnSpec().getNode("documentParameter", true);
			p.removeMatching(ji.parser.xml.XmlPath.compile("parameter[name=docId]"));
			p.addParameter("docId", "second.tif");
			rc.saveScheduledBurn(sb);
			assertEquals("second.tif", rc.getScheduledBurn(id).getBurnSpec().getDocumentParameter("docId"));
			// run for a client that is gone: every write to its reply fails, and the burn still fails
			ji.server.response.Response gone = (ji.server.response.Response) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { ji.server.response.Response.class }, (proxy, m, args) -> { throw new java.io.IOException("client gone"); });
			sb = rc.getScheduledBurn(id);
			new RedactionTask(id, ctx.getAttribute("base") + "/behind", null, rc, sb, gone, null).burn();
			assertEquals(150, sb.getBurnStatus().getCode());
			rc.close();
		} finally {
			server.stop();
		}
	}

	/**
	 * The batch burn log read back after a failed attempt on a document whose title holds a
	 * comma: the entry is still retried.
	 */
	@Test
	public void burnLogReadBackWithACommaInTheTitle() throws Exception
	{
		jiScheduledBurn sb = new jiScheduledBurn("b1");
		BurnLog log = new BurnLog(tmp.getRoot(), sb, 1);
		log.logEntry("two.tif", "Smith, John", 1);
		log.close();
		assertTrue(new BurnLog(tmp.getRoot(), sb, 1).isRetrying("two.tif"));
	}

	/** The content of the reply's TIFF part. */
	static byte[] tiffPart(java.util.List<String> parts) throws Exception
	{
		String tiff = parts.stream().filter(p -> p.startsWith("Content-Type: image/tiff")).findFirst().get();
		return tiff.substring(tiff.indexOf("\r\n\r\n") + 4).getBytes("ISO-8859-1");
	}

	/** The parts of a multipart reply, split by the boundary its type names; the reply must be closed. */
	static java.util.List<String> parts(java.net.HttpURLConnection h) throws Exception
	{
		String type = h.getContentType();
		String delimiter = "--" + type.replaceAll(".*boundary=\"?([^\"]*)\"?", "$1");
		String body = new String(h.getInputStream().readAllBytes(), "ISO-8859-1");
		assertTrue(body, body.trim().endsWith(delimiter + "--"));
		java.util.List<String> parts = new ArrayList<String>();
		for (String part : body.substring(body.indexOf(delimiter), body.lastIndexOf(delimiter)).split(java.util.regex.Pattern.quote(delimiter)))
			if (!part.isEmpty())
				parts.add(part.replaceFirst("^(\r\n)+", ""));
		assertFalse(body, parts.isEmpty());
		return parts;
	}

	/**
	 * The offline controller as the burner servlet starts it: a scheduled document burnt by the
	 * batch pass inside its window (status 49, log entry "S"), left scheduled (status 2) outside.
	 */
	@Test
	public void batchPassBurnsInsideItsWindowOnly() throws Exception
	{
		Server server = new Server();
		ServletContextHandler ctx = webApp(server);
		try {
			String base = (String) ctx.getAttribute("base");
			String log = batchPass(ctx, base, 60, 49);
			assertTrue(log, log.contains("status=\"S\""));
			File burnt = new File((File) ctx.getAttribute("root"), "images/two");
			assertEquals(0, readTiff(burnt)[1].getRaster().getSample(50, 50, 0));
			burnt.delete();
			assertNull(batchPass(ctx, base, -60, 2));
			assertFalse(burnt.exists());
		} finally {
			server.stop();
		}
	}

	/** One pass of a controller whose static window starts minutes from now; the log text, if any. */
	String batchPass(ServletContextHandler ctx, String base, int minutes, int expected) throws Exception
	{
		File root = tmp.newFolder();
		new File(root, "documents").mkdir();
		new File(root, "templates").mkdir();
		writeTiff(new File(root, "documents/two.tif"), page(), page());
		Files.write(new File(root, "templates/p1.ant").toPath(),
			"[REDACT]\nPAGE = 2\nX = 20\nY = 30\nWIDTH = 60\nHEIGHT = 40\nCOLOR = 0\n".getBytes("UTF-8"));
		java.text.SimpleDateFormat hm = new java.text.SimpleDateFormat("HH:mm");
		long now = System.currentTimeMillis();
		view.util.ConfigStore cfg = new view.util.ConfigStore();
		cfg.put("redactionProcessorType", "offline");
		cfg.put("redactionPersistence", "file");
		cfg.put("repository.root.dir", root.getPath());
		cfg.put("redaction.URL", base + "/batch?docid=two.tif&originalDocURL=" + java.net.URLEncoder.encode(base + "/two.tif", "UTF-8"));
		cfg.put("upload.URL", base + "/upload");
		cfg.put("delay.to.burn", "0");
		cfg.put("static.selection.frequency", "2");
		cfg.put("static.start.time.HHmm", hm.format(new java.util.Date(now - minutes * 60000L)));
		cfg.put("static.stop.time.HHmm", hm.format(new java.util.Date(now + 120 * 60000L)));
		RedactionController rc = new RedactionController("batch" + System.nanoTime());
		rc.configure(cfg, ctx.getServletContext(), new ServletBurnContext(ctx.getServletContext(), "/"));
		jiScheduledBurn sb = rc.createScheduledBurn(false);
		new ji.persistence.XmlPersistenceHandler(null).read(sb.getPersistentRoot(), new ByteArrayInputStream(
			("<scheduledredaction><redactionpolicy><id>p1</id><redaction><documentConfig/></redaction></redactionpolicy>"
			+ "<documentData><documentId>two.tif</documentId>"
			+ "<parameterList><parameter name=\"documenttitle\" value=\"two\"/></parameterList></documentData></scheduledredaction>").getBytes("UTF-8")));
		sb = rc.saveScheduledBurn(sb);
		assertTrue(new File(root, "scheduled/two.tif").exists());
		rc.start();
		File status = new File(root, "burnt/scheduled/" + sb.getId() + ".status");
		for (int i = 0; i < (expected == 2 ? 30 : 150) && new StatusFile(status, true, null, LOG).getLastEntry().status < 4; i++)
			Thread.sleep(100);
		rc.stop();
		rc.join();
		assertEquals(expected, new StatusFile(status, true, null, LOG).getLastEntry().status);
		File log = new File(root, "burnt/scheduled/" + sb.getId() + ".log");
		return log.exists() ? new String(Files.readAllBytes(log.toPath()), "UTF-8") : null;
	}

	static java.net.HttpURLConnection post(String url, String body, boolean multipart) throws Exception
	{
		java.net.HttpURLConnection h = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
		h.setDoOutput(true);
		h.setRequestProperty("Content-Type", "text/xml");
		h.setRequestProperty("X-Client-Version", ji.res.LicenseChecker.getVersion("test", true));
		if (multipart)
			h.setRequestProperty("Accept", "text/v1-multipart-response");
		h.getOutputStream().write(body.getBytes("UTF-8"));
		h.getResponseCode();
		return h;
	}

	/** A burner whose constructor met the refused licence, set up as the lines after a passed check do. */
	static jiBurner pastLicence(jiBurner b, String cachePath) throws Exception
	{
		assertFalse(b.isLicenseOK());
		set(b, "licenseOK", true);
		set(b, "lastErrorText", null);
		set(b, "burnCacheDir", new File(cachePath));
		set(get(b, "document"), "pdfBurner", new Licensed());
		return b;
	}

	/** The burn jiBurner runs after its licence checks: annotations set, pages opened, image burnt. */
	private File burn(String spec, String ini) throws Exception
	{
		File tif = tmp.newFile("two.tif");
		writeTiff(tif, page(), page());
		File cache = tmp.newFolder();
		// made by the constructor ji.burn.jiBurner calls
		jiBurner b = pastLicence(new jiBurner(null, cache.getPath(), null, null, null), cache.getPath());
		BaseToolkit document = (BaseToolkit) get(b, "document");
		if (ini != null)
			document.setAnnotationFile(ini);
		invoke(b, "openPages", new Class[] { String[].class, int.class, boolean.class }, new String[] { tif.getPath() }, 1, false);
		String out = (String) invoke(b, "burnImage", new Class[] { int.class, ji.v1event.ProgressEventListener.class, int.class, int.class,
			String.class, String.class, boolean.class, boolean.class }, -1, null, 50, 100, "burn", spec, true, false);
		assertNotNull(out);
		assertTrue(out.endsWith(".tif"));
		return new File(out);
	}

	static BaseToolkit toolkit(String id)
	{
		return new BaseToolkit(new LicenseSession(null, null, false), null, null, null, id);
	}

	static BufferedImage page()
	{
		BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, 200, 200);
		g.dispose();
		return img;
	}

	static void writeTiff(File f, BufferedImage... pages) throws Exception
	{
		ImageWriter w = ImageIO.getImageWritersByFormatName("tiff").next();
		ImageOutputStream os = ImageIO.createImageOutputStream(f);
		w.setOutput(os);
		w.prepareWriteSequence(null);
		for (BufferedImage p : pages)
			w.writeToSequence(new IIOImage(p, null, null), null);
		w.endWriteSequence();
		os.close();
	}

	static BufferedImage[] readTiff(File f) throws Exception
	{
		ImageInputStream in = ImageIO.createImageInputStream(f);
		Iterator it = ImageIO.getImageReaders(in);
		ImageReader r = (ImageReader) it.next();
		r.setInput(in);
		BufferedImage[] pages = new BufferedImage[r.getNumImages(true)];
		for (int i = 0; i < pages.length; i++)
			pages[i] = r.read(i);
		in.close();
		return pages;
	}

	/** The number of dark pixels in the area. */
	static int dark(BufferedImage img, int x, int y, int w, int h)
	{
		int n = 0;
		for (int i = x; i < x + w && i < img.getWidth(); i++)
			for (int j = y; j < y + h && j < img.getHeight(); j++)
				if ((img.getRGB(i, j) & 0xff) < 128)
					n++;
		return n;
	}

	static Object get(Object o, String name) throws Exception
	{
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static void set(Object o, String name, Object value) throws Exception
	{
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	static Object invoke(Object o, String name, Class[] types, Object... args) throws Exception
	{
		Method m = o.getClass().getDeclaredMethod(name, types);
		m.setAccessible(true);
		try {
			return m.invoke(o, args);
		} catch (java.lang.reflect.InvocationTargetException e) {
			throw (Exception) e.getCause();
		}
	}
}
