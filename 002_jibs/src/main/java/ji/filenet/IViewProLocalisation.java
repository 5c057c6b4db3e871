/*
 * On web application start, adds a string bundle from this class's jar to the resource path, loads
 * menu actions from the MenuActions.xml configuration stream, then sets up the XML transformer
 * factory with a logger that writes to the servlet context log. The steps run in that order inside
 * one try, so a failure stops the later steps. Shutdown does nothing.
 */
package ji.filenet;

import com.filenet.wcm.apps.server.util.prefs.MenuActionConfiguration;
import com.filenet.wcm.toolkit.server.util.ConfigurationUtil;
import com.filenet.wcm.toolkit.util.WcmStringResources;

import java.io.InputStream;
import java.net.MalformedURLException;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import ji.logging.jiLogger;
import ji.server.util.cl.XMLTransformerFactory;

/**
 * loads translations into localisation bundles for use in an IViewPro environment
 */
public class IViewProLocalisation implements ServletContextListener {

	public void contextDestroyed(ServletContextEvent ev) {

	}

	public void contextInitialized(ServletContextEvent ev) {

		try {

			final ServletContext context = ev.getServletContext();

			context.log("Initialize IViewProLocalisation");

			System.out.println("Initialize IViewProLocalisation");

			WcmStringResources.addStringBundleToPath(WcmStringResources.getJarBundle("workplace", "iviewpro.localization",
					getClass()));

			InputStream is = ConfigurationUtil.getConfigFileInputStream("MenuActions.xml");

			MenuActionConfiguration.loadActions(is);
			// The two-argument log also prints the stack trace before passing both to the context
			// log.
			XMLTransformerFactory.initialiseTransformerFactory(new jiLogger() {
				public void log(String message, Throwable t) {
					t.printStackTrace();
					context.log(message, t);
				}

				public void log(String message) {
					context.log(message);
				}
			});

		}
		catch (MalformedURLException exc) {
			// Both catch blocks only print the trace, so the listener never rethrows and startup
			// continues.
			exc.printStackTrace();
		}
		catch (Exception exc) {
			exc.printStackTrace();
		}

	}

}
