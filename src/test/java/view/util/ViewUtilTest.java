/*
 * Exercises the viewer's small helpers: boolean, number and page-list parsing, version checks,
 * picking a locale from Accept-Language, escaping text, editing query strings, layered
 * configuration stores, per-context document flags, line translation in streams, zip export,
 * native library handling, pixel unpacking and JSON output of licence data. Some helpers keep
 * static state, so the tests that change it put it back: lenient parsing is restored in a finally,
 * and the ctx1 flag context is disposed at the end of its test.
 */
package view.util;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import ji.document.DocumentFlags;

import startji.util.CryptoUtil;
import startji.util.StringUtils;
import startji.zip.ZipCallbacks;
import startji.zip.ZipExporter;

public class ViewUtilTest {

	@Test
	public void parsesBooleansNumbersAndPages() {
		// Whitespace is trimmed and words like Yes count as true; "0" is false even with true as
		// the default, and an unreadable word gives the default while parsing is lenient.
		assertTrue(BoolParser.parseBoolean(" Yes ", false));
		assertFalse(BoolParser.parseBoolean("0", true));
		assertTrue(BoolParser.parseBoolean("maybe", true));
		assertEquals(-1, BoolParser.parseIntOr("x", -1));
		// setLenient is static, so restoring it in finally keeps strict parsing from leaking into
		// other tests.
		BoolParser.setLenient(false);
		try {
			BoolParser.parseBoolean("maybe", true);
			fail("strict parsing took an unreadable value");
		} catch (IllegalArgumentException expected) {
		} finally {
			BoolParser.setLenient(true);
		}
		// A range such as 3-5 gives its first page.
		assertEquals(3, BoolParser.parsePageNumber("3-5", -1, null));
		assertTrue(BoolParser.isPageList("1,4", null));
		// Ranges are expanded in order: 5-7 becomes 5, 6, 7.
		assertEquals("[1, 3, 5, 6, 7]", PageListParser.parse("1,3,5-7").toString());
		// Parts are compared as numbers against the int array: 1.1.9 is below 1.2, a missing part
		// counts as 0 so 1.2 equals 1.2.0, and 10 beats 2, so 1.10 is newer.
		assertEquals(-1, StringUtils.compareVersion("1.1.9", new int[] { 1, 2 }));
		assertEquals(0, StringUtils.compareVersion("1.2", new int[] { 1, 2, 0 }));
		assertEquals(1, StringUtils.compareVersion("1.10", new int[] { 1, 2 }));
		// 2.6.32 is at least 2.6, while 2.4 is below it.
		assertTrue(PlatformUtil.isAtLeast("2.6.32", 2, 6) && !PlatformUtil.isAtLeast("2.4", 2, 6));
		// With -1 and -1 as the bounds 5.10 passes, while 2.6 is above 2.4 and fails.
		assertTrue(PlatformUtil.isAtMost("5.10", -1, -1) && !PlatformUtil.isAtMost("2.6", 2, 4));
		// The highest weight wins: fr-CA has the default q of 1, beating de at 0.9 and en at 0.5,
		// and comes back in Locale's underscore form.
		assertEquals("fr_CA", new AcceptLanguageParser("en;q=0.5, fr-CA, de;q=0.9").getPreferredLocale().toString());
	}

	@Test
	public void escapesText() {
		assertEquals("a &lt;b&gt; &amp; &quot;c&quot;", BoolParser.htmlEncode("a <b> & \"c\""));
		assertEquals("x y:z", BoolParser.unescape(BoolParser.escape("x y:z")));
		// A newline becomes %0A and % becomes %25, while the colons stay as they are.
		assertEquals("1:2:a%0Ab%25", FeedbackEncoder.encode("1:2:a\nb%"));
		// Lines break at the last space that keeps them within 8 characters: "one two" is 7,
		// adding " three" would make 13.
		assertEquals("one two\nthree", BoolParser.wrap("one two three", 8));
		// decode reads 6 bytes from offset 2, skipping the two leading characters; the CR LF at
		// the end of that span does not change the result.
		assertEquals("abc", new String(Base64Util.decode("xxYWJj\r\n".getBytes(), 2, 6, 0)));
		// The hash comes back as 32 hex characters, that is 16 bytes.
		assertEquals(32, BoolParser.hashHex("k", null).length());
		// A scheme such as file: makes a URL, but a Windows drive letter with its colon does not.
		assertTrue(BoolParser.isUrl("file:/x") && !BoolParser.isUrl("C:\\x"));
	}

	@Test
	public void buildsQueries() {
		// Values are form-encoded, a space as + and & as %26, and the first parameter is joined
		// with ?.
		String u = QueryUtil.addParameter("/s", "file", "a b&c");
		assertEquals("/s?file=a+b%26c", u);
		assertEquals("a b&c", QueryUtil.getParameter(u, "file"));
		// Every occurrence of op is removed and one with the new value is appended, keeping the
		// other parameters in order.
		u = QueryUtil.setParameter("/s?op=x&v=1&op=y", "op", "resource");
		assertEquals("/s?v=1&op=resource", u);
		// Removing the only parameter drops the ? as well.
		assertEquals("/s", QueryUtil.removeParameter("/s?file=1", "file"));
		// A value equal to the given one ignoring case is rewritten to it; any other value stays.
		assertEquals("/s?op=tile", QueryUtil.normalizeParameter("/s?op=TILE", "op", "tile"));
		assertEquals("/s?op=print", QueryUtil.normalizeParameter("/s?op=print", "op", "tile"));
		// The string is cut just before the marker, keeping the & in front of it.
		assertEquals("/s?op=resource&", QueryUtil.truncateAt("/s?op=resource&file=x.js", "file="));
		// Names must match whole, so files is not taken for file.
		assertNull(QueryUtil.getParameter("/s?files=1", "file"));
	}

	@Test
	public void storesConfiguration() throws Exception {
		Properties p = new Properties();
		p.setProperty("authentication.loggedinurl", "/in");
		p.setProperty("other", "x");
		ConfigStore cs = new ConfigStore(false);
		// Only keys with the prefix are taken, with the prefix removed, and lookups ignore case,
		// so loggedInURL finds authentication.loggedinurl while other is left out.
		cs.addProperties(p, "authentication.");
		assertEquals("/in", cs.get("loggedInURL"));
		assertFalse(cs.hasKey("other"));
		ConfigStore nested = new ConfigStore();
		nested.put("URL", "http://localhost/r");
		cs.put("redaction", nested);
		// A store can hold another store; a dotted path walks into it, again ignoring case, so url
		// finds URL.
		assertEquals("http://localhost/r", cs.getString("redaction.url", ".", null));
		// A path that leads nowhere gives the default passed last.
		assertEquals("d", cs.getString("upload.url", ".", "d"));
		assertEquals(3, cs.getInt("missing", 3));

		Properties q = new Properties();
		q.setProperty("module_print", "a");
		q.setProperty("serverFunctions", " Print, ,Annotate ");
		BurnParameters bp = new BurnParameters(q);
		// getSubset gives the module_ entries with the prefix removed, while getPrefixedValues
		// keeps the full keys.
		assertEquals("a", new ConfigStore(bp.getSubset("module_")).getString("print"));
		assertTrue(bp.getPrefixedValues("module_").containsKey("module_print"));
		// The key is matched ignoring case, the value is split on commas and trimmed, and the
		// empty item between them is skipped.
		Iterator it = bp.getValueList("serverfunctions", ",");
		assertEquals("Print", it.next());
		assertEquals("Annotate", it.next());
		assertFalse(it.hasNext());
		BurnParameters req = new BurnParameters();
		req.put("Page", new String[] { "2", "3" });
		// Parameters added with put are looked up by exact case, and getParameter gives the first
		// of several values.
		assertNull(req.getParameter("page"));
		assertEquals("2", req.getParameter("Page"));
	}

	@Test
	public void keepsFlagsPerContext() {
		FlagUtils.register("ctx1");
		ConfigStore cs = new ConfigStore();
		cs.put("textSearch", "false");
		cs.put("progressDelay", "250");
		// apply copies textSearch and progressDelay from the store into ctx1's flags, the string
		// "250" being read as a number.
		FlagUtils.get("ctx1").apply(cs);
		assertFalse(FlagUtils.isEnabled(DocumentFlags.TEXT_SEARCH, "ctx1"));
		assertEquals(250L, FlagUtils.getLong(DocumentFlags.PROGRESS_DELAY, "ctx1"));
		// ctx2 was never registered, so it answers with the default, which has text search on.
		assertTrue(FlagUtils.isEnabled(DocumentFlags.TEXT_SEARCH, "ctx2"));
		FlagUtils.setFlag(DocumentFlags.STRICT_MODE, true, "ctx1");
		assertTrue(FlagUtils.isFlagSet(DocumentFlags.STRICT_MODE, "ctx1"));
		FlagUtils.get("ctx1").dispose();
		// dispose removes the context, and afterwards ctx1 falls back to the defaults as well.
		assertNull(FlagUtils.get("ctx1"));
		assertTrue(FlagUtils.isEnabled(DocumentFlags.TEXT_SEARCH, "ctx1"));
	}

	@Test
	public void translatesLinesAndReadsPlainResourcesOnly() throws Exception {
		// Each line goes to the translator; a non-null result replaces it and null keeps it, CR LF
		// and LF both end a line, and a last line without a terminator still comes through.
		TranslatingInputStream in = new TranslatingInputStream(new ByteArrayInputStream("12\r\nfree text\n7".getBytes()),
				new TranslatingInputStream.Translator() {
					public String translate(String s) {
						// toInt must give something other than 12 for "free text" rather than
						// throw, as that line passes through unchanged.
						return StreamerContext.toInt(s) == 12 ? "twelve" : null;
					}
				});
		BufferedReader r = new BufferedReader(new InputStreamReader(in));
		assertEquals("twelve", r.readLine());
		assertEquals("free text", r.readLine());
		assertEquals("7", r.readLine());
		assertNull(r.readLine());
		// With false the byte is handed through as read; with true a stream of one zero byte
		// already fails in the constructor with IOException.
		assertEquals('p', new CryptoUtil.DecryptingInputStream(new ByteArrayInputStream("p".getBytes()), false, 1).read());
		try {
			new CryptoUtil.DecryptingInputStream(new ByteArrayInputStream(new byte[1]), true, 1);
			fail("encoded resource read");
		} catch (java.io.IOException expected) {
		}
	}

	@Test
	public void exportsZipArchives() throws Exception {
		File dir = Files.createTempDirectory("zipx").toFile();
		File zip = new File(dir, "lib.zip");
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
		// busy.so will be reported as in use at the destination, so its old copy must survive.
		String[][] entries = { { "fonts/a.ttf", "A" }, { "b.so", "B" }, { "busy.so", "new" } };
		for (int i = 0; i < entries.length; i++) {
			zos.putNextEntry(new ZipEntry(entries[i][0]));
			zos.write(entries[i][1].getBytes());
		}
		zos.close();
		assertEquals(Arrays.asList("fonts/a.ttf", "b.so", "busy.so"), Arrays.asList(ZipExporter.listEntries(zip.getPath())));
		File out = new File(dir, "out");
		out.mkdirs();
		Files.write(new File(out, "b.so").toPath(), "old".getBytes());
		Files.write(new File(out, "busy.so").toPath(), "old".getBytes());
		ZipCallbacks cb = new ZipCallbacks() {
			public boolean isFileInUse(String f) {
				return f.endsWith("busy.so");
			}
		};
		// Existing files are written over, but the one the callback reports in use is skipped and
		// keeps its old content; extract still returns true.
		assertTrue(ZipExporter.extract(zip.getPath(), out.getPath(), null, true, "t", false, true, null, false, false,
				false, null, cb, null));
		assertEquals("A", new String(Files.readAllBytes(new File(out, "fonts/a.ttf").toPath())));
		assertEquals("B", new String(Files.readAllBytes(new File(out, "b.so").toPath())));
		assertEquals("old", new String(Files.readAllBytes(new File(out, "busy.so").toPath())));
		File out2 = new File(dir, "out2");
		// The shorter overload creates the missing out2 folder, since b.so is found inside it
		// afterwards.
		assertTrue(ZipExporter.extract(zip.getPath(), out2.getPath(), null, false, null, "t", false, false, null, true, false));
		assertTrue(new File(out2, "b.so").isFile());
		// A missing archive makes extract return false rather than throw.
		assertFalse(ZipExporter.extract(new File(dir, "none.zip").getPath(), out2.getPath(), null, false, null, "t",
				false, false, null, true, false));
	}

	@Test
	public void installsNoNativeLibraryForTheJavaBinding() throws Exception {
		File f = File.createTempFile("lib", ".so");
		// With these flags the temporary .so named in the list is deleted and the call still
		// returns true.
		assertTrue(ContextUtil.manageLibraries(null, "t", null, null, new String[] { f.getPath() }, true, false, true));
		assertFalse(f.exists());
		// A library name that does not exist, with other flags, also returns true.
		assertTrue(ContextUtil.manageLibraries(null, "t", null, "pdfX", new String[] { "Missing" }, false, true, false));
		final boolean[] called = { false };
		// load must not ask the callback to load the file that was deleted above.
		ji.sec.SecureLoader.load(f.getPath(), "t", null, new ji.sec.LibraryLoadCallback() {
			public void loadLibrary(String file) {
				called[0] = true;
			}
		});
		assertFalse(called[0]);
	}

	@Test
	public void unpacksPixelsAndSerializesLicenceInfo() {
		// GRAY_8 gives one unsigned value per byte, so byte 200 stays 200 rather than -56; at 1
		// bit per pixel, 0x81 unpacks highest bit first into 1, 0, 0, 0, 0, 0, 0, 1.
		assertEquals("[200, 7]", Arrays.toString(BoolParser.toPixels(new byte[] { (byte) 200, 7 }, BoolParser.GRAY_8, null)));
		assertEquals("[1, 0, 0, 0, 0, 0, 0, 1]", Arrays.toString(BoolParser.toPixels(new byte[] { (byte) 0x81 }, 1, null)));
		ji.info.jiLicDTO dto = new ji.info.jiLicDTO();
		dto.name = "a\"b";
		dto.options = new ji.info.LicenseInfoDTO[] { new ji.info.LicenseInfoDTO() };
		DtoSerializer ds = new DtoSerializer(dto, new Class[] { ji.info.LicenseInfoDTO.class, ji.info.LicenseInfoDTO[].class },
				new Class[] { String.class, boolean.class, int.class });
		ds.setPretty(false);
		String json = ds.serialize(false);
		// The nested option comes out as {"licensed":false}, the quote in the name is
		// backslash-escaped, and setPretty(false) leaves no space after the colons.
		assertTrue(json, json.startsWith("{") && json.contains("\"options\":[{\"licensed\":false}]") && json.contains("\"name\":\"a\\\"b\""));
		assertFalse(json, json.contains("message"));
	}
}
