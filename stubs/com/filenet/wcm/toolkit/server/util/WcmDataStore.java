/*
 * Stand-in for the Workplace web application's per-session data store (com.filenet.wcm toolkit), a host
 * application that can't be had here. The store is the HTTP session: the host's sign-in puts the user's
 * credentials in the session attributes wcm.userId and wcm.password and the user's access role names
 * (a comma-separated String or a Collection of names) in wcm.roles.
 */
package com.filenet.wcm.toolkit.server.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class WcmDataStore {
	public static final String USER = "wcm.userId", PASSWORD = "wcm.password", ROLES = "wcm.roles";
	private final HttpSession session;

	private WcmDataStore(HttpSession session) {
		this.session = session;
	}

	/** The store of the request's session; null when the request has no session. */
	public static WcmDataStore get(HttpServletRequest request) {
		HttpSession session = request.getSession(false);
		return session == null ? null : new WcmDataStore(session);
	}

	public HttpSession getSession() {
		return session;
	}

	/** The signed-in user's credentials; a session nobody signed in to is refused. */
	public WcmServerCredentials getServerCredentials() {
		Object user = session.getAttribute(USER);
		if (user == null)
			throw new IllegalStateException("Not signed in to Workplace");
		return new WcmServerCredentials(session, user.toString(), (String) session.getAttribute(PASSWORD));
	}
}
