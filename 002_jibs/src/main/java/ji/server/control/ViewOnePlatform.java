package ji.server.control;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import jibs.BaseServlet;
import jibs.LogCollector;
import jibs.ViewOneServlet;

/**
 * The ViewOne Servlet for serving images and annotations
 */
public class ViewOnePlatform extends BaseServlet {

	private static final long serialVersionUID = 3328068652410825281L;

	/**
	 * Holds the interface to the current platform service.
	 */
	private ViewonePlatformServiceInterface platformService;

	/**
	 * Initialize members.
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {

		super.init(config);

		// Collect and log server messages.
		support = new LogCollector(servletName);

		try {
			// Collect the configuration properties
			configure(config);
		}
		catch (Exception e) {
			throw new ServletException(e.getMessage());
		}

		// Ask the ViewOne servlet to initialize the platform service
		platformService = ViewOneServlet.initialize(config, properties, support.createLogger(true));

	}

	/**
	 * Service method for a Servlet
	 * 
	 * @param request
	 *            the request for the servlet
	 * @param response
	 *            the response for the servlet
	 * @throws ServletException
	 *             it's possible the service method to throw this
	 * @throws IOException
	 *             it's possible the service method to throw this
	 */
	@Override
	public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {

		// Null if init threw or initialize returned null. The check turns that into a
		// ServletException rather than a NullPointerException.
		if (platformService == null) {
			throw new ServletException("ViewOnePlatform service not initialised.");
		}

		this.platformService.service(request, response);

	}

	/**
	 * Called by the Servlet engine when this servlet is about to be unloaded, destroy any instances we know about.
	 */
	@Override
	public void destroy() {
		// Guarded because init may have failed before platformService was assigned.
		if (this.platformService != null) {
			this.platformService.destroy();
		}

		// Superclass teardown runs only after the platform service is destroyed.
		super.destroy();
	}

	/**
	 * Gets the name of the log.
	 * 
	 * @return "viewone"
	 */
	@Override
	protected String getLogName() {
		return "viewone";
	}

}
