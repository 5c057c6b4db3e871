package ji.repository;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds the repository context (user credentials and user context) for a request; null when it
 * cannot be built.
 */
public interface ContextProvider {
	RepositoryContext getContext(HttpServletRequest request);
}
