package app.streamer.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import ji.net.RequestException;
import ji.streamer.cache.DocumentCache;
import ji.streamer.cache.DocumentCache2;
import ji.streamer.cache.DocumentStore;
import ji.streamer.cache.SerializableDocumentMeta;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The streamer's jobs behind its licence check: the request contexts the servlet builds for each
 * request and the on-disk document cache under the working path.
 */
public class StreamerJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A client request with the given query and headers (name, value, ...). */
	static HttpServletRequest request(String query, final String... headers) {
		final Map<String, String[]> params = new HashMap<String, String[]>();
		for (String kv : query.split("&"))
			if (kv.length() > 0) {
				int eq = kv.indexOf('=');
				params.put(eq < 0 ? kv : kv.substring(0, eq), new String[] { eq < 0 ? "" : kv.substring(eq + 1) });
			}
		return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
				new Class[] { HttpServletRequest.class }, (p, m, a) -> {
					switch (m.getName()) {
					case "getParameterMap":
						return params;
					case "getParameter":
						return params.containsKey(a[0]) ? params.get(a[0])[0] : null;
					case "getHeader":
						for (int i = 0; i < headers.length; i += 2)
							if (headers[i].equalsIgnoreCase((String) a[0]))
								return headers[i + 1];
						return null;
					case "getHeaderNames":
						return Collections.emptyEnumeration();
					default:
						return null;
					}
				});
	}

	static PageServlet context(String query, String... headers) throws RequestException {
		return new PageServlet(request(query, headers), null, "http://host/doc.pdf", null, new Properties());
	}

	@Test
	public void requestTypesFollowTheParameters() throws Exception {
		assertEquals(100, context("").getRequestType());
		PageServlet page = context("page=2");
		assertEquals(101, page.getRequestType());
		assertEquals(2, page.getPageNumber());
		assertEquals(111, context("page=2", "X-ReceivePageCount", "1").getRequestType());
		PageServlet thumb = context("page=1&thumb=true");
		assertEquals(104, thumb.getRequestType());
		assertEquals(120, thumb.getThumbnailSize());
		assertEquals(40, context("page=1&thumb=yes&thumbsize=40").getThumbnailSize());
		assertEquals(102, context("page=1&resource=font1").getRequestType());
		assertEquals(103, context("page=3&sresource=s.css").getRequestType());
		PageServlet search = context("search=hello&lid=7&searchEnc=plain&casesensitive=true");
		assertEquals(107, search.getRequestType());
		assertEquals(7, search.getSearchId());
		assertNotNull(search.getDocument());
		assertEquals(108, context("cancelsearch=5").getRequestType());
		assertEquals(5, context("cancelsearch=5").getSearchId());
		PageServlet precache = context("precache=1&pages=1,3-4");
		assertEquals(109, precache.getRequestType());
		assertTrue(precache.supportsFormat(4));
		assertFalse(precache.supportsFormat(2));
		assertEquals(110, context("precache=1&thumb=1&pages=2").getRequestType());
		for (String bad : new String[] { "resource=font1", "sresource=s.css", "precache=1&pages=x" })
			try {
				context(bad);
				fail(bad);
			} catch (RequestException expected) {
			}
	}

	@Test
	public void cacheKeepsDocumentsAcrossRestarts() throws Exception {
		File root = tmp.newFolder("work");
		String id = "http://host/docs/a.pdf";
		DocumentCache2 registry = new DocumentCache2(root, 60000, 60000, 60000, 60000, null, "test");
		byte[] body = "%PDF-1.4 cached body".getBytes("ISO-8859-1");
		DocumentStore store;
		try {
			DocumentCacheEntry entry = (DocumentCacheEntry) registry.getDocumentInfo(id, true);
			store = registry.openCache(id);
			OutputStream out = store.getDocumentOutputStream();
			out.write(body);
			out.close();
			((DocumentCache) store).finishedWritingDocument();
			SerializableDocumentMeta meta = new SerializableDocumentMeta(entry);
			meta.setPageCount(3);
			((DocumentCache) store).cacheDocumentInfo(meta);
			File doc = store.getDocumentFile();
			assertTrue(doc.getPath(), doc.getParentFile().getPath().startsWith(new File(root, "docs").getPath()));
			assertFalse(doc.getParentFile().equals(registry.openCache("http://host/docs/b.pdf").getDocumentFile().getParentFile()));
			registry.removeDocument(id);
			assertNull(registry.getDocumentInfo(id, false));
		} finally {
			registry.clearAll();
		}
		DocumentCache2 restarted = new DocumentCache2(root, 60000, 60000, 60000, 60000, null, "test");
		try {
			assertNotNull(restarted.getDocumentInfo(id, false));
			DocumentStore again = restarted.openCache(id);
			assertEquals(store.getDocumentFile(), again.getDocumentFile());
			assertEquals(3, ((DocumentCache) again).getDocumentInfo().getPageCount());
			InputStream in = ((DocumentCache) again).getDocumentInputStream();
			byte[] read = new byte[body.length];
			assertEquals(body.length, in.read(read));
			in.close();
			assertArrayEquals(body, read);
		} finally {
			restarted.clearAll();
		}
	}

	/** A document expired from the cache leaves no directory that a restart would register again. */
	@Test
	public void expiredDocumentIsGoneAfterARestart() throws Exception {
		File root = tmp.newFolder("work");
		String id = "http://host/docs/a.pdf";
		DocumentCache2 registry = new DocumentCache2(root, 60000, 60000, 60000, 60000, null, "test");
		File dir;
		try {
			DocumentCacheEntry entry = (DocumentCacheEntry) registry.getDocumentInfo(id, true);
			DocumentStore store = registry.openCache(id);
			OutputStream out = store.getDocumentOutputStream();
			out.write("%PDF-1.4 cached body".getBytes("ISO-8859-1"));
			out.close();
			((DocumentCache) store).finishedWritingDocument();
			SerializableDocumentMeta meta = new SerializableDocumentMeta(entry);
			((DocumentCache) store).cacheDocumentInfo(meta);
			entry.copyFrom(store, meta);
			dir = store.getDocumentFile().getParentFile();
			registry.removeDocument(id);
		} finally {
			registry.clearAll();
		}
		assertFalse(dir.getPath(), dir.exists());
		DocumentCache2 restarted = new DocumentCache2(root, 60000, 60000, 60000, 60000, null, "test");
		try {
			assertNull(restarted.getDocumentInfo(id, false));
		} finally {
			restarted.clearAll();
		}
	}
}
