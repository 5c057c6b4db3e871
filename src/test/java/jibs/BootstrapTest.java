/*
 * Checks the helpers the server's bootstrap relies on: size settings with optional units, the
 * folder a class loader works in, class and resource matching for embedded jars, the build check
 * between partner jars, encrypted URL parameters, emptying a working area, reopening a closed log
 * and reading a jar that carries an archive comment. Each test builds its own inputs, mostly under
 * the temporary directory, and asserts only on what the helper returns or leaves on disk. The log
 * test closes its named log before reading the file back.
 */
package jibs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ji.secure.EncryptedParameters;
import ji.server.logging.jiLogging;

import org.junit.Test;

public class BootstrapTest {
	@Test
	public void sizeSettingsParseWithAndWithoutUnits() {
		// 5mb is 5 × 1024 × 1024 = 5,242,880, so units are binary multiples, while a bare number
		// such as 512 is taken in the unit passed as the second argument.
		assertEquals(5L * 1024 * 1024, DurationParser.parse("5mb", DurationParser.DEFAULT_UNIT));
		assertEquals(512L, DurationParser.parse("512", DurationParser.DEFAULT_UNIT));
		// Case and a space before the unit are accepted: 2 KB is 2 × 1024 = 2048.
		assertEquals(2048L, DurationParser.parse("2 KB", DurationParser.BYTES));
		// describe reports the unit in which a value without a suffix is read.
		assertEquals("bytes", DurationParser.describe("512"));
		try {
			// An unknown suffix is refused with IllegalArgumentException, not ignored; fail() is
			// reached only if parse returns.
			DurationParser.parse("5parsecs", DurationParser.BYTES);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		// a lower-cased property file still gives the configured size, and a too small one is raised
		Properties props = new Properties();
		props.setProperty("logfilesize", "1kb");
		// The logger swallows every message, so the lookups below run without output.
		ji.logging.jiLogger quiet = new ji.logging.jiLogger() {
			public void log(String m) {
			}

			public void log(String m, Throwable t) {
			}
		};
		// 512 acts as the lower bound here: 1kb is 1024, which is above it, so the configured
		// value comes back as is.
		assertEquals(1024L, ConfigLoader.getDurationProperty(props, "logFileSize", DurationParser.DEFAULT_UNIT, "5mb", "512", quiet));
		props.setProperty("logfilesize", "10");
		// 10 bytes is below the 512 floor, so the floor is returned instead of the configured
		// value.
		assertEquals(512L, ConfigLoader.getDurationProperty(props, "logFileSize", DurationParser.DEFAULT_UNIT, "5mb", "512", quiet));
	}

	@Test
	public void loaderWithNoWorkingPathWorksInItsFolderOfTheTemporaryDirectory() throws Exception {
		String name = "bootstrap" + System.nanoTime();
		// With a null working path the folder lands under java.io.tmpdir, named after the last
		// constructor argument; the nanoTime suffix keeps runs from sharing a folder.
		File working = new ClassLoaderBuilder(null, false, false, name).getCachedFile(null);
		// Both sides are canonical files, so the check still holds when the temporary directory is
		// reached through a link.
		assertEquals(new File(System.getProperty("java.io.tmpdir"), name).getCanonicalFile(), working);
		working.delete();
	}

	@Test
	public void embeddedJarRulesMatchClassesAndResourcesButNotExcludes() {
		// The third array holds the patterns that match and the fourth those that exclude, as the
		// asserts below show; patterns are written with slashes and a trailing * matches any rest.
		EmbeddedJarRule rule = new EmbeddedJarRule("iText", new String[] { "x.jar" }, new String[] { "com/lowagie/*", "javax/xml/XMLConstants" },
				new String[] { "com/lowagie/text/pdf/Z*" }, 0);
		assertTrue(rule.matches("com.lowagie.text.Document"));
		assertTrue(rule.matches("com/lowagie/text/Document.class"));
		assertTrue(rule.matches("javax.xml.XMLConstants"));
		// Without a * the pattern must match the whole name, so a longer name with the same start
		// is refused.
		assertFalse(rule.matches("javax.xml.XMLConstantsX"));
		assertFalse(rule.matches("com/lowagie/text/pdf/ZPdfWriter.class"));
		assertFalse(rule.matches("org.dom4j.Node"));
	}

	@Test
	public void partnerJarVersionMatchesTheRoundedUpBuild() throws Exception {
		// The build read through the named class must fit the partner jar's build; a fitting pair
		// returns without throwing.
		UrlCodec.checkJarVersion("ji.server.external.jiv2", "jiserver-external.jar");
		try {
			UrlCodec.checkJarVersion("ji.res.jiv2", "jiserver-external.jar");
			fail("an odd own build needs the next even partner build");
		} catch (Exception expected) {
			assertTrue(expected.getMessage().startsWith("Wrong version of jiserver-external.jar"));
		}
		try {
			// A class that cannot be loaded is reported as the named jar missing from the class
			// path.
			UrlCodec.checkJarVersion("no.such.jiv2", "x.jar");
			fail();
		} catch (Exception expected) {
			assertEquals("Cannot find jar x.jar on the class path", expected.getMessage());
		}
	}

	@Test
	public void encryptedParametersReadBackWhatWasWritten() throws Exception {
		EncryptedParameters params = new EncryptedParameters();
		// Spaces, slashes, ?, = and & in a value check that the encoded form needs no URL escaping
		// of its own.
		params.setParameter("docId", "a b/c?d=1&e");
		// Accented characters check that values beyond ASCII survive the round trip.
		params.setParameter("user", "\u00e9l\u00e8ve");
		String text = params.getParametersAsString();
		assertFalse(text.contains("docId"));
		// Parameter names are hidden and the text uses only letters, digits, _, = and -, so it can
		// go into a query string unchanged.
		assertTrue(text.matches("[A-Za-z0-9_=-]+"));
		// The string constructor reverses getParametersAsString.
		EncryptedParameters back = new EncryptedParameters(text);
		assertEquals("a b/c?d=1&e", back.getParameter("docId"));
		assertEquals("\u00e9l\u00e8ve", back.getParameter("user"));
	}

	@Test
	public void workingAreaIsEmptiedButKept() throws Exception {
		File dir = Files.createTempDirectory("area").toFile();
		new File(dir, "sub").mkdir();
		new File(dir, "f.txt").createNewFile();
		String path = ResourceUtils.canonicalWorkingPath(dir, "test.area", new ji.logging.jiLogger() {
			public void log(String m) {
			}

			public void log(String m, Throwable t) {
			}
		});
		assertEquals(dir.getCanonicalPath(), path);
		assertTrue(dir.isDirectory());
		// After the call only the subfolder is left: the file was deleted, the folder itself and
		// sub were kept.
		assertEquals("sub", String.join(",", dir.list()));
		// With true, backslashes become slashes, . segments are dropped, .. removes the segment
		// before it, doubled separators collapse and the trailing one stays: \a\.\b\..\\c\ becomes
		// /a/c/.
		assertEquals("/a/c/", PathUtils.normalizePath("\\a\\.\\b\\..\\\\c\\", true));
		// With false the file: prefix is kept and .. still removes y.
		assertEquals("file:/x/z", PathUtils.normalizePath("file:/x/y/../z", false));
	}

	@Test
	public void logFileOpenedAgainAfterCloseGetsEveryEntry() throws Exception {
		File dir = Files.createTempDirectory("logs").toFile();
		// The first start writes one entry and is closed, so the second getLogging below must open
		// the same file again.
		jiLogging.getLogging("bootstrapTestLog", false, "server.log", dir, 5L * 1024 * 1024, 2, false).log("first start");
		jiLogging.closeLogging("bootstrapTestLog");
		// the servlet started again in the same JVM writes to its log file again
		jiLogging log = jiLogging.getLogging("bootstrapTestLog", false, "server.log", dir, 5L * 1024 * 1024, 2, false);
		// setNoPrefix leaves each entry as the bare message, which lets the check search for
		// "entry i" followed by the line separator.
		log.setNoPrefix();
		for (int i = 0; i < 25; i++)
			log.log("entry " + i);
		// Closing before reading is what the read below relies on to see all 25 entries in the
		// file.
		jiLogging.closeLogging("bootstrapTestLog");
		String written = new String(Files.readAllBytes(new File(dir, "server.log").toPath()));
		for (int i = 0; i < 25; i++)
			assertTrue(written, written.contains("entry " + i + System.lineSeparator()));
	}

	@Test
	public void jarWithACommentListsItsEntries() throws Exception {
		File jar = File.createTempFile("commented", ".jar");
		jar.deleteOnExit();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new ZipEntry("a/B.txt"));
			out.write("text of B".getBytes("UTF-8"));
			out.closeEntry();
			// An archive comment is stored in the end-of-central-directory record at the very end
			// of the file, so a reader has to find that record before the comment rather than at a
			// fixed distance from the end.
			out.setComment("an archive comment of some sixty characters, as jar tools add");
		}
		ZipArchive archive = new ZipArchive("test");
		archive.open(jar.getPath(), true, false, false, false);
		try {
			assertTrue(archive.containsEntry("a/B.txt"));
			assertEquals("text of B", new String(archive.getInputStream("a/B.txt").readAllBytes(), "UTF-8"));
		} finally {
			// Closed in finally so the file is released even when an assert fails.
			archive.close();
		}
	}
}
