package ji.printer;

import javax.servlet.http.HttpServletRequest;

/**
 * What a print request asks for: the document URL ("u", as for the streamer), the annotations
 * to print with it (INI at the URL "annotations"), the pages ("pages", e.g. "1-3,5"; all when
 * absent) and the resolution of the printed pages ("DPI", 200 when absent).
 */
public class PrintSettings {

	private final String documentUrl;
	private final String annotationUrl;
	private final String pages;
	private final int dpi;

	public PrintSettings(HttpServletRequest request) {
		documentUrl = request.getParameter("u");
		annotationUrl = request.getParameter("annotations");
		pages = request.getParameter("pages");
		String d = request.getParameter("DPI");
		dpi = d == null || d.length() == 0 ? 200 : Integer.parseInt(d);
	}

	public String getDocumentUrl() {
		return documentUrl;
	}

	public String getAnnotationUrl() {
		return annotationUrl;
	}

	public int getDpi() {
		return dpi;
	}

	/** Whether the page (from 1) is among the pages asked for. */
	public boolean includesPage(int page) {
		if (pages == null || pages.trim().length() == 0) {
			return true;
		}
		String[] ranges = pages.split(",");
		for (int i = 0; i < ranges.length; i++) {
			String[] r = ranges[i].trim().split("-", 2);
			int from = Integer.parseInt(r[0].trim());
			int to = r.length > 1 ? Integer.parseInt(r[1].trim()) : from;
			if (page >= from && page <= to) {
				return true;
			}
		}
		return false;
	}
}
