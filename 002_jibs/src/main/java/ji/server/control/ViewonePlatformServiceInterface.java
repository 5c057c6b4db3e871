package ji.server.control;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.logging.jiLogger;

/**
 * This is the interface to both platform related services implemented in this package.
 */
public interface ViewonePlatformServiceInterface extends jiLogger {

	/**
	 * The Galranix request Id
	 */
	public static final String GALRANIX_REQUEST_ID = "galranixRequestId";

	/**
	 * The navigator request parameter
	 */
	public static final String NAVIGATOR = "navigator";

	/**
	 * Responsible for coordinating the request.
	 * 
	 * @param request
	 *            the servlet request
	 * @param response
	 *            the servlet response
	 * @throws ServletException
	 *             thrown by any internal method
	 * @throws IOException
	 *             thrown by any internal method
	 */
	public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException;

	/**
	 * Called by the Servlet engine when this servlet is about to be unloaded, destroy any instances we know about.
	 */
	public void destroy();

	/**
	 * Whether a startup error has occurred.
	 * 
	 * @return true if a startup error has occurred
	 */
	public boolean isStartupError();

	/**
	 * If there was a startup error, this method returns it
	 * 
	 * @return the startup error
	 */
	public String getStartupError(String pathSep, String bundlePh);

	/**
	 * Perform a POST operation.
	 * 
	 * @param req
	 *            the HTTP request, containing any arguments needed for the operation
	 * @param res
	 *            the response to write to the browser
	 * @throws ServletException
	 *             if the request fails
	 * @throws IOException
	 *             if there is any IO error
	 */
	public void doPostRequest(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException;

}
