/*
 * Answers GET and POST alike: checks the settings and the http(s) URLs, opens the document,
 * renders each selected page with its annotations at the requested DPI, writes the images to a
 * temporary PDF and streams it. The finally block closes and unregisters the document and deletes
 * the PDF, including after error responses.
 */
package ji.printer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.document.DocumentModel;
import ji.image.ImageProcessor;

/**
 * The platform's "print" module: renders the asked-for pages of a document (http or https URL)
 * with its annotations burnt in and answers with a PDF to print.
 */
public class PrintServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	/**
	 * Counter behind the per-request document names, guarded by the class lock of nextId.
	 */
	private static int count;

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		doGet(request, response);
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		PrintSettings settings;
		try {
			// Only a non-numeric DPI throws here; page ranges are parsed later.
			settings = new PrintSettings(request);
		} catch (NumberFormatException e) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid DPI");
			return;
		}
		String url = settings.getDocumentUrl();
		String annotations = settings.getAnnotationUrl();
		// Rejects a missing or non-http(s) document URL and a non-http(s) annotation URL with the
		// same message.
		if (url == null || !url.matches("(?i)https?://.*") || (annotations != null && !annotations.matches("(?i)https?://.*"))) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Document URL (u) required");
			return;
		}
		DocumentModel doc = new DocumentModel("print-" + nextId());
		File pdf = null;
		try {
			doc.openFile(url, 1);
			if (!doc.isOpened()) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND, doc.getOpenError());
				return;
			}
			if (annotations != null) {
				doc.setAnnotationFile(annotations);
			}
			ImageProcessor ip = new ImageProcessor(null);
			Vector pages = new Vector();
			for (int p = 1; p <= doc.getNumPages(); p++) {
				// includesPage parses the ranges again for every page, so a malformed range
				// surfaces here as a NumberFormatException and is answered as "Invalid pages".
				if (settings.includesPage(p)) {
					// Zoom relates the requested DPI to the horizontal DPI of the page bitmap.
					double zoom = settings.getDpi() / doc.getPageBitmap(p).getDpiX();
					pages.addElement(ip.render(doc.getPageBitmap(p), doc.getAnnotations() == null ? null : doc.getAnnotations().getForPage(p), zoom, 0, true));
				}
			}
			if (pages.isEmpty()) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "No such pages");
				return;
			}
			Properties options = new Properties();
			options.setProperty("dpi", String.valueOf(settings.getDpi()));
			pdf = File.createTempFile("print", ".pdf");
			// The returned file replaces the temporary file reference, so the finally block
			// deletes whatever write produced.
			pdf = ip.write(pages, pdf, "pdf", options);
			response.setContentType("application/pdf");
			response.setContentLength((int) pdf.length());
			InputStream in = new FileInputStream(pdf);
			try {
				OutputStream out = response.getOutputStream();
				byte[] buf = new byte[8192];
				// Copies in 8 KB chunks until read returns no more bytes.
				for (int n; (n = in.read(buf)) > 0;) {
					out.write(buf, 0, n);
				}
			} finally {
				in.close();
			}
		} catch (NumberFormatException e) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid pages");
		} finally {
			doc.closeDocument();
			ji.document.DocumentFlags.unregister(doc.getLogName());
			if (pdf != null) {
				pdf.delete();
			}
		}
	}

	/**
	 * Synchronized so that concurrent requests get distinct document names.
	 */
	private static synchronized int nextId() {
		return count++;
	}
}
