package ji.server.annotation;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import ji.server.burner.BurnResult;
import ji.server.tar.TarException;
import ji.server.tar.TarExtractor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** INI annotation parsing and merging; tar extraction as the redaction engine install uses it. */
public class AnnotationAndTarTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static AnnotationSet parse(String ini) throws Exception
	{
		return AnnotationParser.parse(ini.getBytes("UTF-8"), "UTF-8", null);
	}

	private static String transform(AnnotationWriter w, String ini, boolean merge, BurnResult r) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		w.transform(false, new ByteArrayInputStream(ini.getBytes("UTF-8")), out, merge, r);
		return out.toString("UTF-8");
	}

	@Test
	public void sectionsKeysAndTerminator() throws Exception
	{
		AnnotationSet set = parse("// comment\n[TEXT]\npage=2\nTEXT = 00410042\n[RECTANGLE]\nPAGE = 1\nlabel=box\n[EMPTY]\n[ARROW]\npage=9\n");
		assertEquals(2, set.size());
		assertEquals(2, set.getMaxPage());
		String page2 = set.render(set.getPageAnnotations(2), true).toString();
		assertTrue(page2, page2.contains("PAGE = 2"));
		assertTrue(page2, page2.contains("TEXT = AB"));
		assertNull(set.getPageAnnotations(9));
	}

	@Test
	public void removeSectionDropsOnlyItself() throws Exception
	{
		String out = transform(new AnnotationWriter("UTF-8", null), "[REMOVE]\npage=1\n[LINE]\npage=1\nx=5\n", false, new BurnResult("t"));
		assertTrue(out, out.contains("[LINE]"));
		assertFalse(out, out.contains("[REMOVE]"));
	}

	@Test
	public void mergeReplacesChangedPagesOfStoredAnnotations() throws Exception
	{
		File dir = tmp.newFolder();
		Files.write(new File(dir, "doc1.ant").toPath(), "[OLDONE]\npage=1\n[OLDTWO]\npage=2\n[OLDTHREE]\npage=3\n".getBytes("UTF-8"));
		AnnotationWriter w = new AnnotationWriter(dir, "user", "UTF-8", "doc1", null);
		String out = transform(w, "[NEWTWO]\npage=2\n[REMOVE]\npage=3\n", true, new BurnResult("t"));
		assertTrue(out, out.contains("[OLDONE]") && out.contains("[NEWTWO]"));
		assertFalse(out, out.contains("[OLDTWO]") || out.contains("[OLDTHREE]"));
		assertTrue(out.indexOf("[OLDONE]") < out.indexOf("[NEWTWO]"));
	}

	@Test
	public void blankDataFailsOnceWithItsMessage() throws Exception
	{
		BurnResult r = new BurnResult("t");
		AnnotationWriter w = new AnnotationWriter("UTF-8", null);
		try {
			transform(w, "  \n\n", false, r);
			fail("no annotations must fail");
		} catch (IOException expected) {
			assertEquals("NO ANNOTATIONS", expected.getMessage());
		}
		assertTrue(r.isError());
		assertEquals(-1, r.getErrorMessage().getMessageConstant());
		assertTrue(new String(w.getOutput()).startsWith("<FAILED>"));
	}

	// --- tar ---

	private static void header(ByteArrayOutputStream out, String name, char type, String link, int size) throws IOException
	{
		byte[] h = new byte[512];
		put(h, 0, name);
		put(h, 100, "0000644");
		put(h, 124, String.format("%011o", size));
		put(h, 136, "00000000000");
		put(h, 156, String.valueOf(type));
		put(h, 157, link);
		put(h, 257, "ustar");
		for (int i = 148; i < 156; i++) {
			h[i] = ' ';
		}
		long sum = 0;
		for (byte b : h) {
			sum += b & 0xff;
		}
		put(h, 148, String.format("%06o", sum));
		out.write(h);
	}

	private static void put(byte[] h, int off, String s)
	{
		byte[] b = s.getBytes();
		System.arraycopy(b, 0, h, off, b.length);
	}

	private static void data(ByteArrayOutputStream out, byte[] d)
	{
		out.write(d, 0, d.length);
		out.write(new byte[(512 - d.length % 512) % 512], 0, (512 - d.length % 512) % 512);
	}

	private File archive(byte[] tar) throws IOException
	{
		File f = tmp.newFile("a.tar.gz");
		GZIPOutputStream gz = new GZIPOutputStream(new FileOutputStream(f));
		gz.write(tar);
		gz.close();
		return f;
	}

	@Test
	public void extractsDirectoriesFilesLongNamesAndLinks() throws Exception
	{
		byte[] big = new byte[1300];
		for (int i = 0; i < big.length; i++) {
			big[i] = (byte) i;
		}
		String longName = "engine/" + new String(new char[120]).replace('\0', 'n') + ".txt";
		ByteArrayOutputStream t = new ByteArrayOutputStream();
		header(t, "engine/", '5', "", 0);
		header(t, "engine/data.bin", '0', "", big.length);
		data(t, big);
		header(t, "././@LongLink", 'L', "", longName.length() + 1);
		data(t, (longName + "\0").getBytes());
		header(t, "short", '0', "", 3);
		data(t, "abc".getBytes());
		t.write(new byte[1024]);
		File dest = tmp.newFolder("out");
		assertTrue(TarExtractor.extract(archive(t.toByteArray()).getPath(), dest.getPath(), true, null, "test"));
		assertArrayEquals(big, Files.readAllBytes(new File(dest, "engine/data.bin").toPath()));
		assertEquals("abc", new String(Files.readAllBytes(new File(dest, longName).toPath())));
	}

	@Test
	public void relativeLinkResolvedAfterItsTarget() throws Exception
	{
		ByteArrayOutputStream t = new ByteArrayOutputStream();
		header(t, "bin/run", '2', "real", 0);   // before its target: deferred
		header(t, "bin/real", '0', "", 2);
		data(t, "ok".getBytes());
		t.write(new byte[1024]);
		File dest = tmp.newFolder("links");
		assertTrue(TarExtractor.extract(archive(t.toByteArray()).getPath(), dest.getPath(), true, null, "test"));
		assertEquals("ok", new String(Files.readAllBytes(new File(dest, "bin/run").toPath())));
	}

	@Test
	public void corruptHeaderIsRejected() throws Exception
	{
		ByteArrayOutputStream t = new ByteArrayOutputStream();
		header(t, "x", '0', "", 0);
		byte[] b = t.toByteArray();
		b[0] = 'y';
		assertFalse(TarExtractor.extract(archive(b).getPath(), tmp.newFolder().getPath(), true, null, "test"));
	}
}
