package ji.server.repository;

import java.io.File;

import ji.server.util.ServerProperties;
import ji.server.util.ServerSupport;

/**
 * This class provides all the resources necessary for a file based repository implementation.
 */
public class jiFileRepositoryResourceFactory
	extends jiRepositoryResourceFactoryBase
{

	/**
	 * This method provides the resource for retrieving/storing documents from/to a 
	 * file based repository.  It is configured using the configuration parameter value:
	 * 
	 *	 <servlet>
	 *      ...
	 *		<init-param>
     *	      <param-name>docRepositoryRoot</param-name>
     *	      <param-value>pathname</param-value>
     *	    </init-param>	
	 *		...
	 *	 </servlet>
	 *
	 * pathname represents the local or UNC root directory pathname that contains the
	 * documents.  This parameter must be specified.  
	 *
	 * @see ji.server.repository.DocumentRepository
	 * @see ji.server.repository.jiHttpRepositoryResourceFactory
	 * @see ji.server.repository.FileDocumentRepository
	 */
	@Override
	public DocumentRepository getRepositoryDocumentManager()
	{
		// Built once and kept in the inherited field, as the HTTP factory does.
		if (documentManager != null)
			return documentManager;
		// Set only for a fixed root; the <servletroot> form resolves through the servlet context
		// instead.
		File documentRoot = null;
		String electronicRootText = null;
		
		logger.log("Using file based document repository");
		
		// The parameter has no default. Without it no repository is created and null is returned.
		electronicRootText = ServerProperties.getString(configuration, "docRepositoryRoot", null);
		if (electronicRootText != null)
		{
			// Set up our root pathname for the document manager...first
			// see if it starts with the <servletroot> keyword so that 
			// we can calculate it at runtime.
			if (electronicRootText.toLowerCase().startsWith("<servletroot>"))
			{
				// A <servletroot> path can only be resolved through the servlet context, so a
				// factory initialized without one cannot use this form.
				if (servletContext == null)
					throw new IllegalStateException("No servlet context available to calculate the servlet root from");
				// The keyword is cut by length, not searched for, because the prefix test ignored
				// case. For example, "<ServletRoot>/docs" yields "/docs".
				String subpath = electronicRootText.substring("<servletroot>".length(), electronicRootText.length());
				electronicRootText = servletContext.getRealPath(subpath);
			}
			else
			{
				// We've got a fixed root, make sure it exists and is usable.
				String failure;

				// A fixed path is checked before use. A non-null string from resolveFile is a
				// failure message and stops setup.
				documentRoot = new File(electronicRootText);
				failure = ServerSupport.resolveFile("docRepositoryRoot", documentRoot);
				if (failure != null)
				{
					logger.log("Failure setting up file based document repository: " + failure );
					return(null);
				}
			}
		}
		else
		{
			logger.log("No document repository root specified");
			return (null);
		}
			
		logger.log("Using " + electronicRootText + " as our document repository root." );
		
		try
		{
			documentManager = new FileDocumentRepository(repositoryRoot,electronicRootText);
			documentManager.initialize(configuration,logger);
		}
		catch (Exception e)
		{
			// Any construction or initialization error is logged and reported to the caller as
			// null.
			logger.log("Failure setting up file based document repository: " + e.getMessage());
			documentManager = null;
		}
		
		return(documentManager);
	}
	
}
