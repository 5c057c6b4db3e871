/*
 * Tests HttpDates in two roles: as a parser and formatter for the three HTTP date forms, and as a
 * header store with case-insensitive names, repeated values and parameters. It also round-trips
 * data through the encryption filter streams. roundTrip writes data in chunks with flushes mixed
 * in, checks that the plain bytes do not show in the output, then reads everything back through a
 * 777-byte buffer. Damaged or truncated output must make the first read fail.
 */
package ji.http;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Date;
import java.util.Random;

import ji.secure.EncryptionFilterInputStream;
import ji.secure.EncryptionFilterOutputStream;

import org.junit.Test;

public class HttpDatesTest {

	@Test
	public void datesInAllThreeForms() throws Exception {
		long t = 784111777000L; // Sun, 06 Nov 1994 08:49:37 GMT
		// These are the RFC 1123, RFC 850 and asctime forms of the same instant; asctime pads a
		// one-digit day with a space.
		assertEquals(t, HttpDates.parse("Sun, 06 Nov 1994 08:49:37 GMT").getTime());
		assertEquals(t, HttpDates.parse("Sunday, 06-Nov-94 08:49:37 GMT").getTime());
		assertEquals(t, HttpDates.parse("Sun Nov  6 08:49:37 1994").getTime());
		// Formatting always produces the RFC 1123 form in GMT.
		assertEquals("Sun, 06 Nov 1994 08:49:37 GMT", HttpDates.format(new Date(t)));
		try {
			HttpDates.parse("yesterday");
			fail();
		} catch (ParseException expected) {
		}
	}

	@Test
	public void headerStore() throws Exception {
		HttpDates h = new HttpDates();
		h.addHeader("Set-Cookie", "a=1");
		// Names match ignoring case, and addHeader keeps both values: getHeader gives the first,
		// getHeaderField the last.
		h.addHeader("set-cookie", "b=2");
		h.setDate("Last-Modified", new Date(784111777000L));
		// A value with quotes is stored so that getHeaderParam returns it unquoted, and a null
		// parameter value reads back as null.
		h.addHeader("Content-Type", "application/pdf", new String[][] { { "filename", "x \"y\".pdf" }, { "n", null } });
		// An empty name stores a status line at index 0, whose key then reads back as null.
		h.setHeader("", "HTTP/1.1 200 OK");
		assertEquals("a=1", h.getHeader("SET-COOKIE"));
		assertEquals("b=2", h.getHeaderField("Set-Cookie"));
		assertEquals(784111777000L, h.getDateHeader("last-modified"));
		assertEquals("x \"y\".pdf", h.getHeaderParam("Content-Type", "filename"));
		assertNull(h.getHeaderParam("Content-Type", "n"));
		assertNull(h.getHeaderKey(0));
		assertEquals("HTTP/1.1 200 OK", h.getHeaderValue(0));
		// A missing integer header gives -1. setIntHeader replaces the value instead of adding
		// one, ignoring case.
		assertEquals(-1, h.getIntHeader("Content-Length"));
		h.setIntHeader("Content-Length", 5);
		h.setIntHeader("content-length", 7);
		assertEquals(7, h.getIntHeader("Content-Length"));
		// The map groups both Set-Cookie values under one key.
		assertEquals(2, ((java.util.List) h.getHeaderMap().get("Set-Cookie")).size());
	}

	private static byte[] roundTrip(byte[] data, int chunk) throws IOException {
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		OutputStream out = new EncryptionFilterOutputStream(file);
		for (int i = 0; i < data.length; i += chunk) {
			out.write(data, i, Math.min(chunk, data.length - i));
			// Flushes happen at chunk offsets divisible by 3, so flushes fall at different points
			// depending on the chunk size.
			if (i % 3 == 0) {
				out.flush();
			}
		}
		out.close();
		// For data longer than 16 bytes, its first 16 plain bytes must not appear anywhere in the
		// written output.
		assertFalse(data.length > 16 && new String(file.toByteArray(), "ISO-8859-1").contains(new String(data, 0, 16, "ISO-8859-1")));
		InputStream in = new EncryptionFilterInputStream(new ByteArrayInputStream(file.toByteArray()));
		ByteArrayOutputStream back = new ByteArrayOutputStream();
		byte[] buf = new byte[777];
		for (int n; (n = in.read(buf)) != -1;) {
			back.write(buf, 0, n);
		}
		return back.toByteArray();
	}

	@Test
	public void filterStreamsRoundTrip() throws Exception {
		byte[] data = new byte[50000];
		new Random(4).nextBytes(data);
		assertArrayEquals(data, roundTrip(data, 50000));
		assertArrayEquals(data, roundTrip(data, 1000));
		// With empty input nothing is written, yet close alone must still leave a stream that
		// reads back as empty.
		assertArrayEquals(new byte[0], roundTrip(new byte[0], 1));
	}

	@Test
	public void damagedOrCutStreamFails() throws Exception {
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		OutputStream out = new EncryptionFilterOutputStream(file);
		out.write("some cached page data".getBytes("UTF-8"));
		out.close();
		byte[] damaged = file.toByteArray();
		// Flipping one bit of the last byte, or cutting off 3 bytes, must each make the very first
		// read throw IOException.
		damaged[damaged.length - 1] ^= 1;
		byte[] cut = new byte[damaged.length - 3];
		System.arraycopy(file.toByteArray(), 0, cut, 0, cut.length);
		for (byte[] bad : new byte[][] { damaged, cut }) {
			try {
				new EncryptionFilterInputStream(new ByteArrayInputStream(bad)).read();
				fail();
			} catch (IOException expected) {
			}
		}
	}
}
