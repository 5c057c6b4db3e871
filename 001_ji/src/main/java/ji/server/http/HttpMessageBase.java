/*
 * Empty abstract base shared by the servlet request and response adapters.
 */
package ji.server.http;

public abstract class HttpMessageBase {
	
}
