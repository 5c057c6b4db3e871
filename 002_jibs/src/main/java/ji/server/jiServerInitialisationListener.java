/*
 * At web application start, writes a startup line to the servlet context log and to standard
 * output. It then sets up the XML transformer factory with a logger that sends both message forms
 * to the servlet context log. Shutdown does nothing.
 */
package ji.server;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import ji.logging.jiLogger;
import ji.server.util.cl.XMLTransformerFactory;

/**
 * Initialize required components in server mode
 */
public class jiServerInitialisationListener implements ServletContextListener {

	public void contextDestroyed(ServletContextEvent sce) {

	}

	public void contextInitialized(ServletContextEvent sce) {

		try {

			final ServletContext context = sce.getServletContext();

			context.log("Initialize jiServerInitialisationListener");

			System.out.println("Initialize jiServerInitialisationListener");

			XMLTransformerFactory.initialiseTransformerFactory(new jiLogger() {
				public void log(String message, Throwable t) {
					context.log(message, t);
				}

				public void log(String message) {
					context.log(message);
				}
			});

		}
		catch (Exception exc) {
			// Any failure is only printed, so startup goes on.
			exc.printStackTrace();
		}

	}

}
