package ji.http;

/**
 * The request line facts a body parser needs: method, content type and length, and the request's
 * own headers.
 */
public class HttpInfo {

	public final String method;
	public final String contentType;
	public final long contentLength;
	public final HttpHeaders headers;

	public HttpInfo(String method, String contentType, long contentLength, HttpHeaders headers) {
		this.method = method;
		this.contentType = contentType;
		this.contentLength = contentLength;
		this.headers = headers;
	}
}
