/*
 * Stand-in for the Workplace web application's server credentials (com.filenet.wcm toolkit), a host
 * application that can't be had here: the user and password signed in to the HTTP session (see WcmDataStore).
 */
package com.filenet.wcm.toolkit.server.util;

import javax.servlet.http.HttpSession;

public class WcmServerCredentials {
	private final HttpSession session;
	private final String user;
	private final String password;

	WcmServerCredentials(HttpSession session, String user, String password) {
		this.session = session;
		this.user = user;
		this.password = password;
	}

	/** The session the user signed in to. */
	public HttpSession getSession() {
		return session;
	}

	public String getRawUserId() {
		return user;
	}

	public String getPassword() {
		return password;
	}
}
