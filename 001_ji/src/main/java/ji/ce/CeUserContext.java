package ji.ce;

import javax.security.auth.Subject;

import ji.repository.RepositoryContext;

/**
 * The user a content engine session runs as: a user name and password, or a JAAS subject already
 * logged in (the user context), which makes JAAS available.
 */
public class CeUserContext implements RepositoryContext {
	public boolean jaasAvailable;
	private String user;
	private String password;
	private Object userContext;

	public CeUserContext(String user, String password) {
		setCredentials(user, password);
	}

	@Override
	public void setCredentials(String user, String password) {
		this.user = user;
		this.password = password;
	}

	@Override
	public void setUserContext(Object userContext) {
		this.userContext = userContext;
		jaasAvailable = userContext instanceof Subject;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public Object getUserContext() {
		return userContext;
	}
}
