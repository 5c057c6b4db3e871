package ji.repository;

/**
 * The user a repository is reached as: credentials and a repository-specific user context.
 */
public interface RepositoryContext {
	void setCredentials(String user, String password);

	void setUserContext(Object userContext);
}
