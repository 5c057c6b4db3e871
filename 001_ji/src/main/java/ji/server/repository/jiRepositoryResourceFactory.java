package ji.server.repository;

import java.io.IOException;

import javax.servlet.ServletContext;

import ji.logging.jiLogger;
import ji.server.burner.BurnResourceStore;
import ji.streamer.client.ExtendedRequestContext;
import view.util.ConfigStore;

/**
 * Implementations of this interface provide the required factory services for a JetImage repository.
 */
public interface jiRepositoryResourceFactory
{
	/**
	 * RepositoryFactoryResolver calls this right after construction and before any other method.
	 * The other methods rely on the values stored here.
	 */
	void init(String repositoryRoot, ConfigStore configuration, jiLogger logger, ServletContext servletContext);
	
	/**
	 * Provide the resource handler for a repository document.
	 */
	BurnResourceStore getResourceHandler(ExtendedRequestContext context, RepositoryDocument document)
		throws IOException;
	
	/**
	 * Provide the document repository.
	 */
	DocumentRepository getRepositoryDocumentManager();
	
	/**
	 * Release our resources.
	 */
	void releaseResources();
}
