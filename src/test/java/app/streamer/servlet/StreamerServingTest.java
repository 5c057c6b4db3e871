package app.streamer.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.secure.EncryptionFilterInputStream;
import ji.io.LicenseSession;
import ji.pool.PoolItem;
import ji.pool.Poolable;
import ji.document.DocumentFlags;
import ji.streamer.client.DocumentRequestContext;
import ji.streamer.splitter.BaseStreamer;
import ji.streamer.splitter.HtmlSplitter;
import ji.streamer.splitter.HtmlViewerSplitter;
import ji.streamer.splitter.SplitPoolEntry;
import ji.streamer.splitter.SplittableDocument;
import ji.v1event.PageListener;
import sun.reflect.ReflectionFactory;
import view.toolkit.BaseToolkit;
import view.toolkit.ViewerToolkit;
import view.util.FlagUtils;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.util.PDFTextStripper;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The streamer servlet in an embedded Jetty on loopback, with a real servlet configuration. Its
 * licence check refuses every request from the start; the tests then drive the code that check
 * guards (pool, repository, cache, request contexts the servlet built at init) through /guarded,
 * which does what serveRequest does after its licence check.
 */
public class StreamerServingTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static Server server;
	static String base;
	static ServletHolder streamer;
	static File docs;

	/**
	 * The streamer whose pool entries (split documents) get their toolkit made behind ViewerToolkit's
	 * licence check; the licence session stays the servlet's own, which refuses.
	 */
	public static class Streamer extends jiInternalDefaultStreamerServlet {
		@Override
		protected Poolable createEntryFactory(LicenseSession session, String number, String name, Hashtable params) {
			return new BaseStreamer(session, number, name, thumbSize, true, tokenParsingTimeout, params) {
				public PoolItem createItem() {
					final BaseStreamer cfg = this;
					return new SplitPoolEntry(cfg) {
						public SplittableDocument acquire(PageListener l, boolean reload) throws Exception {
							behindCheck(this, cfg, l);
							return super.acquire(l, reload);
						}
					};
				}
			};
		}
	}

	/** The same for the HTML viewer's tile servlet, whose entries are first acquired through splitAt. */
	public static class Tiles extends TileStreamerServlet {
		@Override
		protected Poolable createEntryFactory(LicenseSession session, String name, String type, Hashtable params) {
			return new HtmlSplitter(session, type, params, name, tokenParsingTimeout, thumbSize, true) {
				public PoolItem createItem() {
					final HtmlSplitter cfg = this;
					return new HtmlViewerSplitter(cfg) {
						public SplittableDocument acquire(PageListener l, boolean open) throws Exception {
							behindCheck(this, cfg, l);
							return super.acquire(l, open);
						}

						public SplittableDocument splitAt(PageListener l, DocumentFlags flags, URL viewer) throws Exception {
							behindCheck(this, cfg, l);
							return super.splitAt(l, flags, viewer);
						}
					};
				}
			};
		}
	}

	/**
	 * What SplitPoolEntry.createDocument does, its SplitDocument made behind the refusing check of
	 * ViewerToolkit's constructor: only BaseToolkit's constructor runs, then the lines that follow the
	 * check, then createDocument's own. Nothing when the entry has its document.
	 */
	static void behindCheck(SplitPoolEntry entry, BaseStreamer cfg, PageListener l) throws Exception {
		synchronized (entry) {
			if (entry.getDocument() != null)
				return;
			Field document = SplitPoolEntry.class.getDeclaredField("document"), outer = document.getType().getDeclaredField("this$0");
			String id = entry.getLogName();
			ViewerToolkit d = (ViewerToolkit) ReflectionFactory.getReflectionFactory().newConstructorForSerialization(document.getType(),
				BaseToolkit.class.getConstructor(LicenseSession.class, String.class, String.class, Object.class, String.class))
				.newInstance(cfg.getSource(), cfg.getUserName(), cfg.getFilePath(), null, id);
			outer.setAccessible(true);
			outer.set(d, entry);
			if (cfg.getMaxSize() > 0)
				d.setViewSize(new Dimension(cfg.getMaxSize(), cfg.getMaxSize()));
			d.setFlag(DocumentFlags.ENABLE_CACHE, true);
			d.setFlagValue(DocumentFlags.PAGE_BUFFER_SIZE, 5);
			d.setFlag(DocumentFlags.ENABLE_LOGGING, true);
			FlagUtils.setFlag(DocumentFlags.STRICT_MODE, true, id);
			d.applyProperties(cfg.getProperties());
			d.setListener(l);
			d.setEnabled(cfg.isEnabled());
			document.setAccessible(true);
			document.set(entry, d);
		}
	}

	/**
	 * A servlet of the same web application that serves a test document with its type; at
	 * /getContent the repository takes no title from the path and reads the answer's headers.
	 */
	public static class Documents extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest q, HttpServletResponse r) throws IOException {
			r.setContentType("application/pdf");
			r.getOutputStream().write(Files.readAllBytes(new File(docs, q.getParameter("name")).toPath()));
		}
	}

	/** Answers a posted sign-in form with two session cookies. */
	public static class SignIn extends HttpServlet {
		@Override
		protected void doPost(HttpServletRequest q, HttpServletResponse r) {
			r.addHeader("Set-Cookie", "JSESSIONID=s1; Path=/");
			r.addHeader("Set-Cookie", "token=t2; Path=/");
		}
	}

	/** What serveRequest does once checkLicense and the startup-error check have passed. */
	public static class Guarded extends HttpServlet {
		@Override
		protected void service(HttpServletRequest q, HttpServletResponse r) throws ServletException, IOException {
			BaseStreamerServlet s = (BaseStreamerServlet) ((ServletContextHandler) server.getHandler()).getServletHandler().getServlet(q.getPathInfo().substring(1)).getServlet();
			try {
				if (s instanceof Tiles) {
					s.sendVersionHeader(q, r);
					((Tiles) s).handleViewerRequest(q, r, (RequestContext) ((Tiles) s).createClient(s.buildDocId(q, false), q, r));
					return;
				}
				DocumentRequestContext c = (DocumentRequestContext) s.requestHandler.createClient(s.buildDocId(q, false), q, r);
				s.sendVersionHeader(q, r);
				switch (c.getRequestType()) {
				case 102: s.sendPageResource(r, c); break;
				case 103: s.sendThumbResource(r, c); break;
				case 104: s.serveAlternatePage(r, c); break;
				case 106: s.sendMultipartResources(q, r, c); break;
				case 107: s.search(q, r, c); break;
				case 108: s.cancelSearch(q, r, c); break;
				default: s.servePage(r, c);
				}
			} catch (Exception e) {
				throw new ServletException(e);
			}
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		File web = tmp.newFolder("web");
		docs = tmp.newFolder("docs");
		new File(web, "WEB-INF/lib").mkdirs();
		PDDocument pdf = new PDDocument();
		for (int i = 1; i <= 3; i++) {
			PDPage page = new PDPage();
			pdf.addPage(page);
			PDPageContentStream cs = new PDPageContentStream(pdf, page);
			cs.beginText();
			cs.setFont(PDType1Font.HELVETICA, 14);
			cs.moveTextPositionByAmount(72, 700);
			cs.drawString(i == 2 ? "second page holds zebra" : "page " + i);
			cs.endText();
			cs.close();
		}
		pdf.save(new File(docs, "three.pdf").getPath());
		pdf.close();
		ImageWriter tiff = ImageIO.getImageWritersByFormatName("tiff").next();
		ImageOutputStream out = ImageIO.createImageOutputStream(new File(docs, "two.tif"));
		tiff.setOutput(out);
		tiff.prepareWriteSequence(null);
		// page 1 is white on its left half, page 2 on its right half
		BufferedImage[] pages = { new BufferedImage(300, 200, BufferedImage.TYPE_BYTE_BINARY), new BufferedImage(200, 100, BufferedImage.TYPE_BYTE_BINARY) };
		for (int i = 0; i < 2; i++) {
			Graphics g = pages[i].getGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(i * pages[i].getWidth() / 2, 0, pages[i].getWidth() / 2, pages[i].getHeight());
			tiff.writeToSequence(new IIOImage(pages[i], null, null), null);
		}
		tiff.endWriteSequence();
		out.close();

		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SESSIONS);
		ctx.setResourceBase(web.getPath());
		streamer = new ServletHolder("streamer", Streamer.class);
		streamer.setInitParameter("repositoryType", "file");
		streamer.setInitParameter("docRepositoryRoot", docs.getPath());
		streamer.setInitParameter("docIdPrototype", "${doc}");
		streamer.setInitParameter("workingPath", tmp.newFolder("work").getPath());
		streamer.setInitParameter("cacheRoot", tmp.newFolder("cache").getPath());
		streamer.setInitOrder(1);
		ctx.addServlet(streamer, "/streamer");
		ctx.addServlet(Guarded.class, "/guarded/*");
		ServletHolder http = new ServletHolder("http", Streamer.class);
		http.setInitParameter("workingPath", tmp.newFolder("httpwork").getPath());
		http.setInitParameter("cacheRoot", tmp.newFolder("httpcache").getPath());
		http.setInitOrder(2);
		ctx.addServlet(http, "/http");
		ServletHolder inproc = new ServletHolder("inproc", Streamer.class);
		inproc.setInitParameter("servletContextConnection", "true");
		inproc.setInitParameter("modifiedDocumentsUniquelyIdentified", "true");
		inproc.setInitParameter("workingPath", tmp.newFolder("inprocwork").getPath());
		inproc.setInitParameter("cacheRoot", tmp.newFolder("inproccache").getPath());
		inproc.setInitOrder(2);
		ctx.addServlet(inproc, "/inproc");
		ctx.addServlet(Documents.class, "/getContent");
		ctx.addServlet(SignIn.class, "/signin");
		ServletHolder tiles = new ServletHolder("tile", Tiles.class);
		tiles.setInitParameter("repositoryType", "file");
		tiles.setInitParameter("docRepositoryRoot", docs.getPath());
		tiles.setInitParameter("docIdPrototype", "${doc}");
		tiles.setInitParameter("workingPath", tmp.newFolder("tilework").getPath());
		tiles.setInitParameter("cacheRoot", tmp.newFolder("tilecache").getPath());
		tiles.setInitOrder(3);
		ctx.addServlet(tiles, "/tile");
		ServletHolder files = new ServletHolder("docs", DefaultServlet.class);
		files.setInitParameter("resourceBase", docs.getPath());
		files.setInitParameter("pathInfoOnly", "true");
		ctx.addServlet(files, "/docs/*");
		server.setHandler(ctx);
		server.start();
		base = "http://127.0.0.1:" + connector.getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/** status, body and the connection for its headers */
	static HttpURLConnection get(String path) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		c.getResponseCode();
		return c;
	}

	static byte[] body(HttpURLConnection c) throws IOException {
		InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
		String enc = String.valueOf(c.getContentEncoding());
		if (in != null && enc.contains("gzip"))
			in = new GZIPInputStream(in);
		if (in != null && enc.contains("v1enc"))
			in = new EncryptionFilterInputStream(in);
		return in == null ? new byte[0] : in.readAllBytes();
	}

	static String text(HttpURLConnection c) throws IOException {
		return new String(body(c), "ISO-8859-1");
	}

	static String param(HttpURLConnection c, String name) {
		for (int i = 1; c.getHeaderField("X-Custom-Param" + i) != null; i++)
			if (c.getHeaderField("X-Custom-Param" + i).startsWith(name + "="))
				return c.getHeaderField("X-Custom-Param" + i).substring(name.length() + 1);
		return null;
	}

	@Test
	public void requestsFromTheStartGetTheLicenceRefusal() throws Exception {
		assertTrue(text(get("/streamer")).contains("License error"));
		HttpURLConnection c = get("/streamer?doc=three.pdf&page=2");
		assertEquals("Error: #1351 #1351 #1352", c.getHeaderField("X-Error"));
		assertEquals(0, body(c).length);
	}

	@Test
	public void pageTwoOfAThreePagePdfIsAOnePagePdf() throws Exception {
		HttpURLConnection c = get("/guarded/streamer?doc=three.pdf&page=2");
		assertEquals("3", param(c, "pageCount"));
		assertEquals("2", param(c, "page"));
		assertEquals(c.getHeaderField("X-Server-Version"), ((Streamer) streamer.getServlet()).getBuildVersion());
		PDDocument one = PDDocument.load(new ByteArrayInputStream(body(c)));
		try {
			assertEquals(1, one.getNumberOfPages());
			assertTrue(new PDFTextStripper().getText(one).contains("zebra"));
		} finally {
			one.close();
		}
	}

	/** The image in data, which is named image/tiff and is a TIFF. */
	static BufferedImage tiff(String type, byte[] data) throws IOException {
		assertEquals("image/tiff", type);
		ImageReader r = ImageIO.getImageReaders(ImageIO.createImageInputStream(new ByteArrayInputStream(data))).next();
		assertTrue(Arrays.asList(r.getOriginatingProvider().getMIMETypes()).contains(type));
		return ImageIO.read(new ByteArrayInputStream(data));
	}

	/** The image of the document part of a multipart answer, decoded as its headers say. */
	static BufferedImage tiffPart(HttpURLConnection c) throws IOException {
		byte[] raw = c.getInputStream().readAllBytes();
		String s = new String(raw, "ISO-8859-1");
		int at = s.indexOf("Content-Type: image/"), end = s.indexOf("\r\n\r\n", at) + 4;
		String headers = s.substring(s.lastIndexOf("\r\n\r\n", at), end);
		InputStream in = new ByteArrayInputStream(raw, end, Integer.parseInt(headers.replaceAll("(?s).*size=\"(\\d+)\".*", "$1")));
		in = headers.contains("gzip") ? new GZIPInputStream(in) : in;
		in = headers.contains("v1enc") ? new EncryptionFilterInputStream(in) : in;
		return tiff(headers.replaceAll("(?s).*Content-Type: ([^\r]*).*", "$1"), in.readAllBytes());
	}

	/** The colours a quarter of the width in from the left and from the right, halfway down. */
	static String halves(BufferedImage img) {
		return Integer.toHexString(img.getRGB(img.getWidth() / 4, img.getHeight() / 2)) + " " + Integer.toHexString(img.getRGB(img.getWidth() * 3 / 4, img.getHeight() / 2));
	}

	@Test
	public void tiffPagesAndThumbnailsComeBackAsTiffsOfTheirPage() throws Exception {
		HttpURLConnection c = get("/guarded/streamer?doc=two.tif&page=1");
		assertEquals("2", param(c, "pageCount"));
		BufferedImage page = tiff(c.getContentType(), body(c));
		assertEquals(300, page.getWidth());
		assertEquals(200, page.getHeight());
		assertEquals("ffffffff ff000000", halves(page));
		c = get("/guarded/streamer?doc=two.tif&page=2&thumb=true");
		assertEquals("2", param(c, "page"));
		BufferedImage thumb = tiff(c.getContentType(), body(c));
		assertEquals(120, thumb.getWidth());
		assertEquals(60, thumb.getHeight());
		assertEquals("ff000000 ffffffff", halves(thumb));
		// the multipart answer
		String[] multipart = { "Accept", "text/v1-multipart-response" };
		page = tiffPart(send("/guarded/streamer?doc=two.tif&page=2", null, multipart));
		assertEquals(200, page.getWidth());
		assertEquals("ff000000 ffffffff", halves(page));
		thumb = tiffPart(send("/guarded/streamer?doc=two.tif&page=1&thumb=1&thumbsize=60", null, multipart));
		assertEquals(60, thumb.getWidth());
		assertEquals("ffffffff ff000000", halves(thumb));
	}

	@Test
	public void httpRepositoryReadsTheDocumentFromAnotherServlet() throws Exception {
		HttpURLConnection c = get("/guarded/http?originalDocURL=" + URLEncoder.encode(base + "/docs/three.pdf", "UTF-8") + "&page=3");
		assertPageThreeAlone(c);
	}

	/** The answer is page 3 of the three-page document, alone in a PDF of its own. */
	private static void assertPageThreeAlone(HttpURLConnection c) throws Exception {
		assertEquals("3", param(c, "pageCount"));
		PDDocument one = PDDocument.load(new ByteArrayInputStream(body(c)));
		try {
			assertEquals(1, one.getNumberOfPages());
			assertTrue(new PDFTextStripper().getText(one).contains("page 3"));
		} finally {
			one.close();
		}
	}

	/** servletContextConnection: the document comes through a request dispatcher of this application. */
	@Test(timeout = 60000)
	public void httpRepositoryReadsTheDocumentInProcessFromAServletOfTheSameApplication() throws Exception {
		HttpURLConnection c = get("/guarded/inproc?originalDocURL=" + URLEncoder.encode(base + "/getContent?name=three.pdf", "UTF-8") + "&page=3");
		assertPageThreeAlone(c);
	}

	@Test
	public void docIdsFollowThePrototypeAndTheOriginalUrl() throws Exception {
		Streamer file = (Streamer) streamer.getServlet();
		assertEquals("a.pdf", file.buildDocId(StreamerJobsTest.request("doc=a.pdf"), false));
		// parameters of originalDocURL's query override the request's own
		assertEquals("b.pdf", file.buildDocId(StreamerJobsTest.request("doc=a.pdf&originalDocURL=http://h/x?doc=b.pdf"), false));
		Streamer http = (Streamer) ((ServletContextHandler) server.getHandler()).getServletHandler().getServlet("http").getServlet();
		assertEquals("http://h/d?id=5", http.buildDocId(StreamerJobsTest.request("originalDocURL=http://h/d?id=5"), false));
		Map<String, String> params = new HashMap<String, String>();
		params.put("originalDocURL", "https://h/d.pdf");
		assertEquals("h:443/d.pdf", AbstractStreamerServlet.expandTemplate("${originalDocURL.host}:${originalDocURL.port}${originalDocURL.path}", params, null, false, false));
	}

	@Test
	public void searchFindsTheWordOnItsPageAndCancelAnswersForTheSearch() throws Exception {
		CookieHandler.setDefault(new CookieManager());
		try {
			String found = text(get("/guarded/streamer?doc=three.pdf&search=zebra&lid=7"));
			assertTrue(found, found.matches("(?s)data:2:\\d+,\\d+,\\d+,\\d+:[^\n]*zebra[^\n]*\nCompletion:OK:7\n"));
			assertEquals("Completion:OK:7\n", text(get("/guarded/streamer?doc=three.pdf&search=nothing&lid=7")));
			assertEquals("Completion:OK:8\n", text(get("/guarded/streamer?doc=three.pdf&cancelsearch=8")));
		} finally {
			CookieHandler.setDefault(null);
		}
	}

	static HttpURLConnection send(String path, String body, String... headers) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		for (int i = 0; i < headers.length; i += 2)
			c.setRequestProperty(headers[i], headers[i + 1]);
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "text/xml");
			c.getOutputStream().write(body.getBytes("UTF-8"));
		}
		c.getResponseCode();
		return c;
	}

	@Test
	public void htmlViewerClientRegistersAndGetsPageInfoAndATile() throws Exception {
		CookieHandler.setDefault(new CookieManager());
		try {
			String reg = text(send("/guarded/tile?tileop=reg&doc=two.tif", null, "X-LCId", "k1"));
			String[] h = { "X-LCId", "k1", "X-CId", reg.replaceAll("(?s).*id=\"([^\"]*)\".*", "$1"), "X-CCH", "c1", "X-CDH", "d1" };
			assertTrue(text(send("/guarded/tile?tileop=cfg&doc=two.tif", "<redactionData codebase=\"" + URLEncoder.encode(base + "/", "UTF-8") + "\"/>", h)).contains("<cfg status=\"success\"/>"));
			assertTrue(text(send("/guarded/tile?tileop=ds&doc=two.tif", "<datasource><parameter name=\"url\" value=\"" + base + "/docs/two.tif\"/></datasource>", h)).contains("<ds status=\"success\""));
			assertTrue(text(send("/guarded/tile?doc=two.tif&page=1&info=true", null, h)).contains("<page number=\"1\" width=\"300\" height=\"200\""));
			HttpURLConnection c = send("/guarded/tile?doc=two.tif&page=1&x=0&y=0&tw=100&th=50&w=300&h=200&ts=100&DPI=96", null, h);
			assertEquals("image/png", c.getContentType());
			BufferedImage tile = ImageIO.read(new ByteArrayInputStream(body(c)));
			assertEquals(100, tile.getWidth());
			assertEquals(50, tile.getHeight());
		} finally {
			CookieHandler.setDefault(null);
		}
	}

	/** The page's font (Helvetica, on every page) is split out once; both pages' requests bring it back. */
	@Test
	public void splitPageResourcesComeBackByNameAndInOneBulkRequest() throws Exception {
		String page = new String(body(get("/guarded/streamer?doc=three.pdf&page=1")), "ISO-8859-1");
		String font = "font" + page.replaceAll("(?s).*/F0 (\\d+) 0 R.*", "$1") + "_0", object = font.substring(4, font.length() - 2) + " 0 obj";
		assertFalse(page.contains("\n" + object));
		body(get("/guarded/streamer?doc=three.pdf&page=2"));
		for (int p = 1; p <= 2; p++)
			assertTrue(text(get("/guarded/streamer?doc=three.pdf&page=" + p + "&resource=" + font)).matches("(?s)" + object + ".*/BaseFont /Helvetica.*"));
		String urls = base + "/streamer?doc=three.pdf&page=1&resource=" + font + "\n" + base + "/streamer?doc=three.pdf&page=2&resource=" + font + "\n";
		HttpURLConnection c = send("/guarded/streamer?doc=three.pdf&page=1&bulkresourcerequest=true", urls);
		String boundary = c.getContentType().replaceAll(".*boundary=", "");
		assertTrue(c.getContentType().startsWith("multipart/related"));
		String[] parts = new String(c.getInputStream().readAllBytes(), "ISO-8859-1").split("\r\n--" + boundary);
		assertEquals(4, parts.length);
		for (int p = 1; p <= 2; p++) {
			String[] part = parts[p].split("\r\n\r\n", 2);
			assertTrue(part[0].endsWith("Content-Location: " + base + "/streamer?doc=three.pdf&page=" + p + "&resource=" + font));
			InputStream in = new EncryptionFilterInputStream(new GZIPInputStream(new ByteArrayInputStream(part[1].getBytes("ISO-8859-1"))));
			assertTrue(new String(in.readAllBytes(), "ISO-8859-1").startsWith(object));
		}
		assertTrue(text(get("/guarded/streamer?doc=three.pdf&page=1&resource=font0_0")).contains("find document resource"));
	}

	@Test
	public void eachPartOfAMultipartPageNamesItsEncodingOnce() throws Exception {
		HttpURLConnection c = send("/guarded/streamer?doc=three.pdf&page=3", null, "Accept", "text/v1-multipart-response");
		String[] parts = new String(c.getInputStream().readAllBytes(), "ISO-8859-1").split("--" + c.getContentType().replaceAll(".*boundary=\"(.*)\"", "$1"));
		String pdf = null;
		for (String part : parts) {
			String head = part.replaceFirst("^(\r\n)+", "").split("\r\n\r\n", 2)[0];
			assertTrue(head, head.indexOf("Content-Transfer-Encoding") == head.lastIndexOf("Content-Transfer-Encoding"));
			if (head.contains("application/pdf"))
				pdf = head;
		}
		assertTrue(pdf, pdf.contains("Content-Transfer-Encoding: v1enc,gzip"));
	}

	/** A sign-in page that answers the form itself, with two session cookies. */
	@Test
	public void signInKeepsEveryCookieOfTheAnswer() throws Exception {
		RemoteLogin login = new RemoteLogin(base + "/signin", new String[][] { { "user", "u" } }, null, "/signin", null);
		assertTrue(login.isLoggedIn());
		Map<String, String> cookies = new TreeMap<String, String>();
		for (Cookie c : login.getCookies())
			cookies.put(c.getName(), c.getValue());
		assertEquals("{JSESSIONID=s1, token=t2}", cookies.toString());
	}
}
