/*
 * Keeps the state shared by repository resource factories: init stores the root, configuration,
 * logger and servlet context that subclasses read when they build their document repository, and
 * getResourceHandler hands burner creation to that repository.
 */
package ji.server.repository;

import java.io.IOException;

import javax.servlet.ServletContext;

import ji.logging.jiLogger;
import ji.server.burner.BurnResourceStore;
import ji.streamer.client.ExtendedRequestContext;
import view.util.ConfigStore;

/**
 * Base class for resource factory, manages the lifetime of the configuration and JetImage
 * web application related resources.
 */
public abstract class jiRepositoryResourceFactoryBase
	implements jiRepositoryResourceFactory
{
	/**
	 * Set by the subclass's getRepositoryDocumentManager and stays null until that call succeeds.
	 */
	protected DocumentRepository documentManager;
	protected ConfigStore configuration;
	protected jiLogger logger;
	protected ServletContext servletContext;
	protected String repositoryRoot;
	
	@Override
	public abstract DocumentRepository getRepositoryDocumentManager();
	
	@Override
	public void init(String repositoryRoot, ConfigStore configuration, jiLogger logger, ServletContext servletContext)
	{
		this.configuration = configuration;
		this.logger = logger;
		this.servletContext = servletContext;
		this.repositoryRoot = repositoryRoot;
	}
	
	@Override
	public BurnResourceStore getResourceHandler(ExtendedRequestContext context, RepositoryDocument document)
		throws IOException
	{
		// This uses documentManager directly, so getRepositoryDocumentManager must have built it
		// first.
		return (documentManager.createBurner(context, document, configuration, logger));
	}
	
	@Override
	public void releaseResources()
	{
		// configuration and repositoryRoot are left as they are.
		documentManager = null;
		servletContext = null;
		logger = null;
	}
	
}
