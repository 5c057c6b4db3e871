/*
 * Stores the repository base URL given to the constructor for subclasses to read.
 */
package ji.server.repository;

/**
 * Implements a basic repository.
 */

public abstract class RepositoryBase implements DocumentRepository {

	protected String baseUrl;
	
	public RepositoryBase(String rBaseURL) {
		this.baseUrl=rBaseURL;
		
	}

	
}
