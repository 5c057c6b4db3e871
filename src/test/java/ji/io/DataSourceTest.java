/*
 * Covers the file access layer: DataSource random access and its static path helpers inside a
 * registered working area, clearing working areas, FileCache entries, multipart replies read
 * through a DataTransfer subclass, and a multipart upload posted to a local HttpServer. register
 * sets up a named working area whose file operations act directly on the local disk through
 * java.io.File. read copies a stream out as ISO-8859-1 text and closes it. Each working-area name
 * is used by a single test.
 */
package ji.io;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.Cookie;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import ji.http.HttpDates;
import ji.http.HttpInfo;
import ji.http.ResponseHeader;
import ji.net.DataTransfer;
import ji.net.multipart.FilePart;
import ji.net.multipart.MultipartData;
import ji.net.multipart.MultipartParser;
import ji.net.multipart.MultipartResponse;
import ji.net.multipart.MultipartUploader;
import ji.net.multipart.Part;
import ji.net.multipart.PartHandler;
import ji.net.multipart.PartHeaders;
import ji.v1event.FeedbackEvent;
import ji.v1event.FeedbackListener;
import jibs.WorkingAreaConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataSourceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Copies with a 64-byte buffer, closes the stream and decodes the bytes one to one as
	 * ISO-8859-1.
	 */
	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StreamUtils.copy(in, out, 64);
		in.close();
		return out.toString("ISO-8859-1");
	}

	/**
	 * WorkingAreaConfig is set up first, so the clearable flag is in place when WorkingFiles
	 * registers the area. The operations ignore fileName and treat parent as a full path.
	 */
	private static void register(String name, File dir, boolean clearable) {
		WorkingAreaConfig.setup(name, false, false, clearable, null);
		WorkingFiles.register(name, dir.getPath(), "test", false, false, new WorkingFiles.FileOperations() {
			public boolean createDirectories(String parent, String subdir) {
				return new File(parent).mkdirs();
			}

			public boolean isDirectory(String parent, String fileName) {
				return new File(parent).isDirectory();
			}

			public boolean isLocked(String parent) {
				return false;
			}

			public boolean exists(String parent, String fileName) {
				return new File(parent).exists();
			}

			public void release(String parent) {
			}

			public boolean remove(String parent, String fileName, boolean checkForValues) {
				return delete(parent, fileName);
			}

			public boolean delete(String parent, String fileName) {
				return new File(parent).delete();
			}
		});
	}

	@Test
	public void randomAccessReadWriteSeekAndStreams() throws Exception {
		String name = new File(tmp.getRoot(), "ra.bin").getPath();
		DataSource out = new DataSource(name, true, false, 0, false, false, "t", false, true, false);
		FileOutput fo = new FileOutput(out);
		fo.write("hello world".getBytes("ISO-8859-1"));
		fo.close();

		DataSource ds = new DataSource(name, false, false, 0, "t");
		// The file holds 11 bytes. After seek(6) and five bytes read, the pointer sits at 11, the
		// end, so the next read gives -1.
		assertEquals(11, ds.length());
		ds.seek(6);
		assertEquals('w', ds.read());
		byte[] b = new byte[4];
		assertEquals(4, ds.read(b, 0, 4));
		assertEquals("orld", new String(b, "ISO-8859-1"));
		assertEquals(11, ds.getFilePointer());
		assertEquals(-1, ds.read());
		// a stream over the source reads from the start with its own position
		assertEquals("hello world", read(new StreamSource2(ds)));

		// Opened for appending, the single byte written goes after the existing 11, giving 12.
		DataSource app = new DataSource(name, true, true, 0, "t");
		app.write('!');
		app.close();
		assertEquals(12, DataSource.length(name, "t"));

		// kept open, close leaves the source readable until cleanup
		DataSource kept = new DataSource(name, false, false, 0, "t");
		kept.setKeepOpen(true);
		kept.close();
		kept.seek(11);
		assertEquals('!', kept.read());
		kept.cleanup();
	}

	@Test
	public void pathsResolveInTheContextsWorkingArea() throws Exception {
		File area = tmp.newFolder("area");
		register("h4b-paths", area, false);
		// Relative paths are normalised against the area directory, so sub/.. drops out.
		assertEquals(new File(area, "b.txt").getPath(), DataSource.resolvePath("sub/../b.txt", "h4b-paths"));
		// the split provider names its child files with '\'
		assertEquals(new File(area, "d/b.txt").getPath(), DataSource.resolvePath("d\\b.txt", "h4b-paths"));
		File abs = new File(tmp.getRoot(), "abs.txt");
		// An absolute path is returned unchanged.
		assertEquals(abs.getPath(), DataSource.resolvePath(abs.getPath(), "h4b-paths"));

		Files.write(new File(area, "a.txt").toPath(), "abc".getBytes("ISO-8859-1"));
		// The id is taken before the file is rewritten, so the final comparison shows that it
		// follows the file's state, not only its name.
		String id = DataSource.toId("a.txt", "h4b-paths");
		DataSource.copy("a.txt", "c.txt", null, "h4b-paths");
		assertTrue(DataSource.exists("c.txt", "h4b-paths"));
		assertEquals(3, DataSource.length("c.txt", "h4b-paths"));
		DataSource.delete("c.txt", "h4b-paths");
		assertFalse(new File(area, "c.txt").exists());
		// A missing file has length 0 rather than causing an error.
		assertEquals(0, DataSource.length("c.txt", "h4b-paths"));

		Files.write(new File(area, "a.txt").toPath(), "abcd".getBytes("ISO-8859-1"));
		assertFalse(id.equals(DataSource.toId("a.txt", "h4b-paths")));
	}

	@Test
	public void workingAreaIsClearedOnlyWhenItsSettingsAllow() throws Exception {
		File dir = tmp.newFolder("work");
		new File(dir, "sub").mkdir();
		Files.write(new File(dir, "f").toPath(), new byte[1]);
		register("h4b-keep", dir, false);
		// The area is registered as not clearable, so clear leaves the file in place.
		WorkingFiles.get("h4b-keep").clear();
		assertTrue(new File(dir, "f").exists());

		register("h4b-clear", dir, true);
		// Registered again over the same directory as clearable, clear removes the file but keeps
		// the directory and its subdirectory.
		WorkingFiles.get("h4b-clear").clear();
		assertTrue(dir.isDirectory());
		assertEquals("sub", String.join(",", dir.list()));
	}

	@Test
	public void cacheEntryIsHeldUntilReleased() throws Exception {
		String dir = tmp.getRoot().getPath();
		// An entry stays held from acquire until release, and a second acquire while it is held
		// throws IOException.
		CacheEntry e = FileCache.acquire(dir, "burn1", "t");
		assertTrue(FileCache.isHeld(dir, "burn1", "t"));
		try {
			FileCache.acquire(dir, "burn1", "t");
			fail("held twice");
		} catch (IOException expected) {
		}
		// release returns true the first time and false on any later call.
		assertTrue(e.release());
		assertFalse(e.release());
		assertFalse(FileCache.isHeld(dir, "burn1", "t"));
		// Once released, the same key can be acquired again.
		FileCache.acquire(dir, "burn1", "t").release();
	}

	/**
	 * Exposes DataTransfer's response handling: handleResponseType installs a MultipartResponse
	 * that saves parts under dir, and read feeds a reply string through readResponse.
	 */
	static class Transfer extends DataTransfer {
		final File dir;

		Transfer(File dir) {
			super(null, null, "t");
			this.dir = dir;
		}

		protected void handleResponseType(ResponseHeader hdr) {
			responseHandler = new MultipartResponse(this, hdr, new PartHandler(null, this, dir, "t"), null, "t");
		}

		MultipartResponse reply() {
			return responseHandler;
		}

		/**
		 * ISO-8859-1 keeps each character to exactly one byte.
		 */
		void read(String reply) throws IOException {
			readResponse(new ByteArrayInputStream(reply.getBytes("ISO-8859-1")), new HttpDates());
		}
	}

	@Test
	public void multipartReplyGivesFeedbackAndDocuments() throws Exception {
		// as ji.server.response.MultipartResponse writes it: header lines first, an empty line after
		// each delimiter, feedback lines in a text part, a document part
		String reply = "Content-Type: text/v1-multipart-response; boundary=\"xyz\"\r\n\r\n"
				+ "--xyz\r\n\r\nContent-Type: text/plain\r\n\r\n"
				+ "Status:50:working\r\nCompletion:OK:done\r\n"
				+ "\r\n--xyz\r\n\r\nContent-Type: application/pdf\r\nContent-Disposition: attachment; filename=\"r.pdf\"\r\n\r\n"
				+ "%PDF-1.4 data\r\n\r\n"
				+ "\r\n--xyz--\r\n\r\n";
		final List<Integer> events = new ArrayList<Integer>();
		Transfer t = new Transfer(tmp.newFolder("out"));
		t.addFeedbackListener(new FeedbackListener() {
			public void feedbackReceived(FeedbackEvent event) {
				events.add(event.getType());
			}
		});
		t.read(reply);
		// The text part yields exactly one feedback event, of type 0.
		assertEquals("[0]", events.toString());
		assertTrue(t.isSuccess());
		MultipartResponse r = t.reply();
		assertTrue(r.isComplete());
		// Only the PDF part counts as a document. It is saved to a file whose size matches the
		// recorded part length.
		Part[] docs = r.getPartHandler().getDocuments();
		assertEquals(1, docs.length);
		assertEquals("application/pdf", docs[0].headers.getHeader("Content-Type"));
		assertTrue(read(new java.io.FileInputStream(docs[0].file)).startsWith("%PDF-1.4 data"));
		assertEquals(docs[0].file.length(), docs[0].length);
		// releaseResources deletes the saved part files.
		t.releaseResources();
		assertFalse(docs[0].file.exists());
	}

	@Test
	public void uploaderPostsABodyTheParserReads() throws Exception {
		final List<Object[]> got = new ArrayList<Object[]>();
		// Port 0 lets the system pick a free port on the loopback address.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				StreamUtils.copy(ex.getRequestBody(), body, 512);
				got.add(new Object[] { ex.getRequestHeaders().getFirst("Content-Type"), body.toByteArray(),
						ex.getRequestHeaders().getFirst("Cookie") });
				// The first request gets 200; every later one gets 500 plus an X-Server-Error
				// header, which the second post relies on.
				if (got.size() > 1) {
					ex.getResponseHeaders().add("X-Server-Error", "refused");
				}
				ex.sendResponseHeaders(got.size() > 1 ? 500 : 200, -1);
				ex.close();
			}
		});
		server.start();
		try {
			URL url = new URL("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
					+ server.getAddress().getPort() + "/up");
			File doc = tmp.newFile("doc.pdf");
			// The content contains a line that looks like a delimiter, so the parser must rely on
			// the real boundary to keep it inside the part.
			Files.write(doc.toPath(), "%PDF\r\n--not a boundary\r\n".getBytes("ISO-8859-1"));
			PartHeaders h = new PartHeaders();
			h.setHeader("Content-Type", "application/pdf");
			MultipartUploader up = new MultipartUploader("t", url, null, new MultipartData());
			up.addParameter("op", "upload");
			up.addPart("newDocument", new Part(h, doc));
			up.setCookies(new Cookie[] { new Cookie("JSESSIONID", "s1") });
			// post returns null on success and a non-null value after the 500 reply.
			assertNull(up.post());
			assertEquals("JSESSIONID=s1", got.get(0)[2]);

			byte[] body = (byte[]) got.get(0)[1];
			MultipartParser p = new MultipartParser("t", null, null);
			// The parser gets the captured Content-Type, which carries the boundary, and the body
			// length, just as a real request would supply them.
			p.setHttpInfo(new HttpInfo("POST", (String) got.get(0)[0], body.length, new HttpDates()));
			p.parse(new ByteArrayInputStream(body));
			assertEquals("upload", p.getData().getValue("op"));
			FilePart f = p.getData().getFile("newDocument");
			assertEquals("application/pdf", f.getHeader("Content-Type"));
			// The part content comes back byte for byte, CRLFs included.
			assertEquals("%PDF\r\n--not a boundary\r\n", read(f.openStream()));

			assertNotNull(up.post());
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}
}
