/*
 * Builds an HttpInfo from a servlet request, adding each value of each header separately so that a
 * header sent several times keeps all its values.
 */
package ji.net.multipart;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import ji.http.HttpDates;
import ji.http.HttpInfo;

public class HttpInfoFactory {

	/** The method, content type, length and headers of the request. */
	public static HttpInfo create(HttpServletRequest request) {
		HttpDates headers = new HttpDates();
		// The servlet API allows getHeaderNames to return null when the container denies header
		// access; then no headers are copied.
		for (Enumeration names = request.getHeaderNames(); names != null && names.hasMoreElements();) {
			String name = (String) names.nextElement();
			for (Enumeration values = request.getHeaders(name); values.hasMoreElements();) {
				headers.addHeader(name, (String) values.nextElement());
			}
		}
		return new HttpInfo(request.getMethod(), request.getContentType(), request.getContentLength(), headers);
	}
}
