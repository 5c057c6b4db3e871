/*
 * After the parent init, reads the sign-in URLs, the sign-in resource and an optional list of post
 * parameters from the config store.
 */
package app.streamer.servlet;

import java.util.StringTokenizer;

import ji.logging.jiLogger;
import view.util.ConfigStore;

public class SignInServlet extends CookieSessionHandler {

	@Override
	public void init(ConfigStore configStore, boolean isHosted, jiLogger logger) {
		super.init(configStore, isHosted, logger);
		// read the sign-in settings
		this.browseUrl = configStore.get("loggedInURL");
		this.signInUrl = configStore.get("loginURL");
		this.signInResource = configStore.get("signInResource");
		String postParameters = configStore.getOrDefault("postParameters",null);
		if (postParameters != null) {
			// Splits the names on commas and spaces and pairs each name with its own config value.
			// So "user, pass" gives {{"user", value of user}, {"pass", value of pass}}.
			StringTokenizer st = new StringTokenizer(postParameters,", ");
			this.defaultParams = new String[st.countTokens()][2];
			for (int i = 0; i<this.defaultParams.length; i++) {
				this.defaultParams[i][0] = st.nextToken();
				this.defaultParams[i][1] = configStore.get(this.defaultParams[i][0]);
			}
		}
	}
}
