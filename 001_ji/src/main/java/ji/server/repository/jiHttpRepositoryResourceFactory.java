package ji.server.repository;

/**
 * This class provides the resources for a HTTP based document repository.
 */
public class jiHttpRepositoryResourceFactory
	extends jiRepositoryResourceFactoryBase
{
	/**
	 * This method provides the document manager for retrieving/storing 
	 * documents from/to another http server.
	 * 
	 * @see ji.server.repository.DocumentRepository
	 * @see ji.server.repository.jiFileRepositoryResourceFactory
	 */
	@Override
	public DocumentRepository getRepositoryDocumentManager()
	{
		// The repository is built once and cached in the inherited field. After a failure the
		// field stays null, so the next call tries again.
		if (documentManager == null)
		{
			logger.log("Using HTTP based document repository");

			try
			{
				documentManager = new HttpRepository(this.repositoryRoot, configuration, servletContext, logger);
			}
			catch (Exception ex)
			{
				logger.log("Failure setting up HTTP based document repository: " + ex.getMessage());
				documentManager = null;
			}
		}
		
		return(documentManager);
	}

}
