package app.streamer.servlet;

import java.util.StringTokenizer;

import ji.logging.jiLogger;
import view.util.ConfigStore;

public class SignInServlet extends CookieSessionHandler {

	@Override
	public void init(ConfigStore configStore, boolean isHosted, jiLogger logger) {
		super.init(configStore, isHosted, logger);
		// read the sign-in settings
		this.loggedInUrl = configStore.get("loggedInURL");
		this.loginUrl = configStore.get("loginURL");
		this.signInResource = configStore.get("signInResource");
		String postParameters = configStore.getOrDefault("postParameters",null);
		if (postParameters != null) {
			StringTokenizer st = new StringTokenizer(postParameters,", ");
			this.postParameters = new String[st.countTokens()][2];
			for (int i = 0; i<this.postParameters.length; i++) {
				this.postParameters[i][0] = st.nextToken();
				this.postParameters[i][1] = configStore.get(this.postParameters[i][0]);
			}
		}
	}
}
