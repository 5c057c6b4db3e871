/*
 * Exercises the multipart parser and writers end to end: each test builds a raw body, runs it
 * through the parse helper, and checks the parts, values and files the parser hands back. The
 * helper gives the parser its HTTP info before parsing, because the boundary is read from that
 * content type. A parser that has not parsed throws IOException when asked for its module name.
 * One test feeds the bytes a MultipartProcessor writes to a fake servlet response back into the
 * parser. The last test writes headers and parameters with MultipartWriter and compares the exact
 * text.
 */
package ji.net.multipart;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import ji.http.HttpDates;
import ji.http.HttpInfo;

import org.junit.Test;

public class MultipartParserTest {

	/**
	 * Builds a parser named "test" with the given handler and sets method, content type and body
	 * length through HttpInfo before parse. It returns the parser after parsing, so each test can
	 * read getData and call release where it must.
	 */
	private static MultipartParser parse(String contentType, byte[] body, UploadHandler handler) throws IOException {
		MultipartParser p = new MultipartParser("test", handler, null);
		p.setHttpInfo(new HttpInfo("POST", contentType, body.length, new HttpDates()));
		p.parse(new ByteArrayInputStream(body));
		return p;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != -1;) {
			out.write(c);
		}
		in.close();
		return out.toString("ISO-8859-1");
	}

	@Test
	public void formDataWithFieldsAndFile() throws Exception {
		// preamble, folded header, quoted ';' in a parameter, a body holding "\r\n--" and CRs,
		// a file part with a binary byte, and an epilogue
		String body = "preamble\r\n--AaB03x\r\n"
				+ "Content-Disposition: form-data;\r\n name=\"op\"\r\n\r\nUpload\r\n"
				+ "--AaB03x\r\nContent-Disposition: form-data; name=\"docId\"\r\n\r\nline1\r\n--AaB03\r\r\n-x\r\n"
				+ "--AaB03x\r\ncontent-disposition: form-data; name=\"newDocument\"; filename=\"a;b.pdf\"\r\n"
				+ "Content-Type: application/pdf\r\n\r\n%PDF\r\n\u00ff\r\r\n"
				+ "--AaB03x--\r\nepilogue --AaB03x\r\n";
		// One-slot array, so the anonymous handler can hand the header it was given back to the
		// test.
		final PartHeader[] seen = new PartHeader[1];
		// createReceiver returns null, yet the file part below is still stored and readable, and
		// release deletes its temporary file.
		MultipartParser p = parse("multipart/form-data; boundary=AaB03x", body.getBytes("ISO-8859-1"),
				new MultipartBoundaryHandler(null, "test") {
					public PartReceiver createReceiver(PartHeader h) {
						seen[0] = h;
						return null;
					}
				});
		MultipartData d = p.getData();
		// Three parts: the preamble before the first boundary and the epilogue after the closing
		// one are not parts.
		assertEquals(3, d.getParts().size());
		// The module name matches the op field's value "Upload" in lower case.
		assertEquals("upload", p.getModuleName());
		assertEquals("upload", p.getAlternateModuleName());
		// The "--AaB03" inside the value is not a boundary, because a boundary line needs CRLF,
		// "--" and the full "AaB03x". The CR-only breaks and the near-match stay in the text; only
		// the CRLF before the real boundary is dropped.
		assertEquals("line1\r\n--AaB03\r\r\n-x", d.getValue("docId"));
		// A part with a filename is a file, so getValue gives null for it and only getFile returns
		// it.
		assertNull(d.getValue("newDocument"));
		FilePart file = d.getFile("newDocument");
		// The header handed to createReceiver is the very object getFile returns.
		assertSame(file, seen[0]);
		// the handler sees the fields read before the file
		assertEquals("line1\r\n--AaB03\r\r\n-x", seen[0].getOwner().getParts().get(1).getText());
		// The quoted filename keeps its ';' rather than splitting the parameter list there.
		assertEquals("a;b.pdf", file.getHeaderParameter("Content-Disposition", "filename"));
		// The content ends at the last byte before the CRLF that precedes the closing boundary, so
		// the trailing lone CR is kept.
		assertEquals("%PDF\r\n\u00ff\r", read(file.openStream()));
		p.release();
		// After release the temporary file is gone, so opening it throws IOException.
		try {
			file.openStream();
			fail("temporary file not deleted");
		} catch (IOException expected) {
		}
	}

	@Test
	public void relatedPartsByContentIdAndEmptyBody() throws Exception {
		// The root part's charset=UTF-8 decodes the two-byte é. The second part's body is empty:
		// nothing lies between the blank line ending its headers and the CRLF before the closing
		// boundary.
		String body = "--b\r\nContent-Type: text/xml; charset=UTF-8\r\nContent-ID: <root>\r\n\r\n<a>\u00e9</a>\r\n"
				+ "--b\r\nContent-ID: <img>\r\nContent-Type: image/png\r\n\r\n\r\n--b--";
		// The quoted boundary parameter is unquoted. With no handler, parts are found by their
		// Content-ID without the angle brackets.
		MultipartParser p = parse("multipart/related; type=\"text/xml\"; boundary=\"b\"", body.getBytes("UTF-8"), null);
		assertEquals("<a>\u00e9</a>", p.getData().getValue("root"));
		// The image/png part is read back through getFile even though its body is empty.
		assertEquals("", read(p.getData().getFile("img").openStream()));
		assertNull(p.getAcceptType());
		p.release();
	}

	@Test
	public void missingBoundaryAndUnparsed() throws Exception {
		try {
			// A multipart content type with no boundary parameter makes parse throw IOException.
			parse("multipart/form-data", new byte[0], null);
			fail();
		} catch (IOException expected) {
		}
		try {
			// getModuleName before any parse throws rather than returning null.
			new MultipartParser("t", null, null).getModuleName();
			fail();
		} catch (IOException expected) {
		}
		// a body cut short keeps what was read
		MultipartParser p = parse("multipart/form-data; boundary=x",
				"--x\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\nvalue".getBytes("ISO-8859-1"), null);
		// The last part has no closing boundary; its text up to the end of input is kept.
		assertEquals("value", p.getData().getValue("a"));
	}

	@Test
	public void processorOutputParsesBack() throws Exception {
		// Collects every byte written to the response's output stream.
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final String[] type = new String[1];
		final ServletOutputStream out = new ServletOutputStream() {
			public void write(int b) {
				bytes.write(b);
			}
		};
		// A dynamic proxy stands in for the response. It records the content type set on it and
		// hands out the byte-collecting stream for getOutputStream; every other call gets null.
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { HttpServletResponse.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) {
						if (m.getName().equals("setContentType")) {
							type[0] = (String) args[0];
						}
						return m.getName().equals("getOutputStream") ? out : null;
					}
				});
		// Each beginPart/endPart pair writes one part named by its argument. The content type the
		// proxy recorded carries the boundary the parser needs.
		MultipartProcessor w = new MultipartProcessor("t", null, null, response);
		w.beginPart("upload");
		w.writeField("message", "File & upload=called");
		w.endPart();
		w.beginPart("getdocprops");
		// The values come back joined with ';' and URL-encoded as %3B, with 0x6f2 written in
		// decimal as 1778.
		w.writeOption("redactable", true, 0x6f2, true);
		w.endPart();
		MultipartParser p = parse(type[0], bytes.toByteArray(), null);
		// Fields are URL-encoded as name=value, with '+' for spaces, %26 for '&' and %3D for '=',
		// each ending with CRLF.
		assertEquals("message=File+%26+upload%3Dcalled\r\n", p.getData().getValue("upload"));
		assertEquals("redactable=true%3B1778%3Btrue\r\n", p.getData().getValue("getdocprops"));
	}

	@Test
	public void partHeadersWritten() throws Exception {
		// Headers set on the writer itself come before its parts' headers in the written output.
		Multipart m = new MultipartWriter(null);
		MultipartHeaders.setHeader(m, "Content-Type", "image/tiff");
		// setHeader matches the name ignoring case and replaces the value, and the spelling from
		// the later call is the one written.
		MultipartHeaders.setHeader(m, "content-type", "application/pdf");
		MultipartPart part = new StringPart("Content-Disposition", "attachment");
		m.addPart(part);
		// The parameter is set after addPart and still shows in the output. Its quotes are escaped
		// with backslashes when written and unescaped again by getParameter.
		part.setParameter("filename", "my \"doc\"." + MimeTypes.getExtension("application/pdf"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		m.write(out);
		assertEquals("content-type: application/pdf\r\nContent-Disposition: attachment; filename=\"my \\\"doc\\\".pdf\"\r\n",
				out.toString("UTF-8"));
		assertEquals("my \"doc\".pdf", m.getParameter("Content-Disposition", "filename"));
		// With no Content-Encoding header it is not encoded; after addHeader with a list that
		// includes gzip it counts as encoded.
		assertFalse(m.isEncoded());
		MultipartUtils.addHeader(m, "Content-Encoding", "v1enc, gzip");
		assertTrue(m.isEncoded());
	}
}
