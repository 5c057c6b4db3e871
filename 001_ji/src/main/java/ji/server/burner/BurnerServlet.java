package ji.server.burner;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import ji.conversation.CorrespondenceEvent;
import ji.io.LicenseSession;
import ji.pool.Poolable;
import ji.server.util.InitException;
import app.streamer.servlet.DocIdServlet;
import view.util.ConfigStore;

/**
 * One RedactionController is shared across the web application through a context attribute. The
 * first servlet to initialise creates, configures and may start it.
 */
public abstract class BurnerServlet extends DocIdServlet {
	private static final long serialVersionUID = -6549673346945076436L;
	protected RedactionController manager;
	protected boolean runOnStart;

	/**
	 * Set default servlet initialisation settings (to be called first in
	 * subclass)
	 * 
	 * @param props
	 */
	@Override
	protected void setDefaultProperties(Properties props) {
		// set some defaults
		setDefaultProperty(props, "originalDocURL", "${originalDocURL}");
		setDefaultProperty(props, "tiffSaveColor", "true");
		setDefaultProperty(props, "emptyBurntDocsOnRestart", "true");
		setDefaultProperty(props, "repositoryType", "HTTP");
		setDefaultProperty(props, "redactionResponseType", "statusAndImage");
		setDefaultProperty(props, "tiffSaveMonoG4", "true");
		super.setDefaultProperties(props);
	}

	/**
	 * Initialise properties according to the servlet configuration.
	 * 
	 * @param sg
	 * @return true if successful, false otherwise
	 * @throws InitException
	 * @throws ServletException
	 */
	@Override
	public boolean initSubParameters(ServletConfig sg) throws InitException,
			ServletException {
		super.initSubParameters(sg);
		initStreamerClient(2);

		// get the configuration properties
		ConfigStore props = new ConfigStore();
		// The copy keeps context init parameters added in initManager() out of getProperties().
		// The single & makes initManager() run even when requestHandler is null.
		props.putAll(getProperties());

		// initialise the manager
		return initManager(sg, props) & (requestHandler != null);
	}

	/**
	 * Clean up (called when the servlet is shut down)
	 */
	@Override
	public void destroy() {

		// Closes the manager only when no other servlet still shares it through the web
		// application context.
		if (manager != null && releaseManager()) {
			try {
				manager.close();
			} catch (BurnException ex) {
				ex.printStackTrace();
			}
		}
		manager = null;

		super.destroy();
	}

	protected boolean initManager(ServletConfig sg, ConfigStore props)
			throws InitException {
		try {
			ServletContext sc = sg.getServletContext();
			Enumeration e = sc.getInitParameterNames();
			String name = null;
			while (e.hasMoreElements()) {
				name = (String) e.nextElement();
				// Context init parameters are put after the servlet properties, so they win on a
				// name clash.
				props.put(name, sc.getInitParameter(name));
			}

			if (manager == null) {
				// search for any manager held in the web app context.
				Object obj = sc
						.getAttribute("galranix_redaction_online_manager");
				if (obj instanceof RedactionController) {
					manager = (RedactionController) obj;
					retainManager(sc);
				} else if (obj != null) {
					// Any other object under this key fails initialisation rather than being
					// replaced.
					throw new InitException(
							"Invalid object stored on web application context: "
									+ "key="
									+ "galranix_redaction_online_manager"
									+ "; value=" + obj);
				}
			}

			// did we get one?
			if (manager == null) {

				// build a context
				ServletBurnContext sessionContext = new ServletBurnContext(
						this.getServletContext(), "/"
								+ getServletContext().getServletContextName());

				// build the manager
				manager = new RedactionController(getLogName());

				// configure the manager
				manager.configure(props, sg.getServletContext(), sessionContext);

				// store it in the web application context for later use
				sc.setAttribute("galranix_redaction_online_manager", manager);
				retainManager(sc);

				// check if we should start immediately or wait for a start
				// command
				this.runOnStart = props.getBoolean("run.on.start", true);

				// start the burner if requested
				startIfEnabled();
			}
		} catch (BurnException ex) {
			ex.printStackTrace();
			throw new InitException(ex);
		}

		// return true|false depending on whether manager have been initialised
		return (manager != null);
	}

	private void retainManager(ServletContext sc) {
		synchronized (sc) {
			Integer users = (Integer) sc.getAttribute("galranix_redaction_online_manager.users");
			sc.setAttribute("galranix_redaction_online_manager.users",
					Integer.valueOf(users == null ? 1 : users.intValue() + 1));
		}
	}

	private boolean releaseManager() {
		ServletContext sc = getServletContext();
		synchronized (sc) {
			Integer users = (Integer) sc.getAttribute("galranix_redaction_online_manager.users");
			int left = (users == null ? 0 : users.intValue()) - 1;
			if (left > 0) {
				sc.setAttribute("galranix_redaction_online_manager.users", Integer.valueOf(left));
				return false;
			}
			sc.removeAttribute("galranix_redaction_online_manager.users");
			if (sc.getAttribute("galranix_redaction_online_manager") == manager) {
				sc.removeAttribute("galranix_redaction_online_manager");
			}
			return true;
		}
	}

	/**
	 * Start the burner if requested.
	 * 
	 * @throws BurnException
	 */
	protected void startIfEnabled() throws BurnException {

		// should we start it here are do we require a command to be issued.
		if (runOnStart) {
			// runOnStart defaults to true. A start error other than message 1461 fails
			// initialisation.
			try {
				manager.start();
			} catch (BurnException ex) {
				// ignore missing identity credentials
				if (ex.getMessageNode().getMessageConstant() != 1461) {
					throw ex;
				}
			}
		}
	}

	/**
	 * Stub method (all we're really interested in is the manager)
	 */
	@Override
	public void correspondenceUpdate(CorrespondenceEvent cse) {
	}

	/**
	 * Blank method (not used by the burner)
	 */
	@Override
	protected Poolable createEntryFactory(LicenseSession ls, String servName,
			String licKey, Hashtable defaultProps) {
		// This servlet creates no pool entries.
		return null;
	}

	@Override
	protected String getServerLicenseName() {
		return "Burner";
	}

	@Override
	protected boolean isLicensed(LicenseSession ls, String servName) {
		return ls.isActive();
	}
}
