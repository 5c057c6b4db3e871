package ji.server.repository;

import javax.servlet.ServletContext;

import ji.logging.jiLogger;
import view.util.ConfigStore;

/**
 * This class handles selecting the appropriate repository resource factory
 * dependent on the configured repository type.  The repository type can be either
 * 
 * - null (default) : This indicates that the repository is to be handled as 
 *     a vanilla HTTP repository (ji.server.repository.jiHttpRepositoryResourceFactory).
 *     
 * - name : This is a simple, case insensitive type name that indicates one of the packaged defaults.
 * 		Current names are one of:
 * 
 * 			file : ji.server.repository.jiFileRepositoryResourceFactory, a file based repository
 * 			http : ji.server.repository.jiHttpRepositoryResourceFactory, a vanilla http repository
 * 			fnwp : ji.filenet.workplace.jiFilenetWPResourceFactory, the FileNet workplace repository
 * 			fnce : ji.filenet.ce.jiFilenetCEResourceFactory, the FileNet CE repository
 * 
 * Any other type is rejected.
 */
public class RepositoryFactoryResolver
{
	/**
	 * Returns an initialized factory or throws. An unknown type gives IllegalArgumentException; a
	 * class that cannot be loaded or instantiated gives IllegalStateException.
	 */
	public static jiRepositoryResourceFactory createRepositoryResourceFactory(String repositoryRoot, String repositoryType, 
		ConfigStore configuration, jiLogger logger, ServletContext servletContext)
	{
		String factoryClassName = null;
		jiRepositoryResourceFactory result = null;
		
		// The null check must come first because the is...Type helpers call toLowerCase on their
		// argument. A null type selects the HTTP factory by class name, while "http" builds it
		// directly.
		if (repositoryType == null)
			factoryClassName = "ji.server.repository.jiHttpRepositoryResourceFactory";
		else if (isFilenetWpType(repositoryType))
			factoryClassName = "ji.filenet.workplace.jiFilenetWPResourceFactory";
		else if (isFilenetCeType(repositoryType))
			factoryClassName = "ji.filenet.ce.jiFilenetCEResourceFactory";
		else if (isFileType(repositoryType))
			result = new jiFileRepositoryResourceFactory();
		else if (isHttpType(repositoryType))
			result = new jiHttpRepositoryResourceFactory();
		else
			throw new IllegalArgumentException("Invalid repository type configured:  " + repositoryType);

		if (result == null)
		{
			// Try to instantiate the class using reflection
			try
			{
				// FileNet factories are loaded by name, so this class has no compile-time
				// dependency on them. A loaded class that does not implement
				// jiRepositoryResourceFactory fails with ClassCastException, which is not caught
				// here.
				result = (jiRepositoryResourceFactory) Class.forName(factoryClassName).newInstance();
			}
			catch (ClassNotFoundException ex)
			{
				// report failure
				if (logger != null)
					logger.log("", ex );
				throw new IllegalStateException("Missing library resource for " + factoryClassName);
			}
			catch (InstantiationException ex)
			{
				// report failure
				if (logger != null)
					logger.log("", ex);
				throw new IllegalStateException("Unable to instantiate " + factoryClassName);
			}
			catch (IllegalAccessException ex)
			{
				// report failure
				if (logger != null)
					logger.log("", ex);
				throw new IllegalStateException( ex.getMessage());
			}			
		}
		
		// Every factory is initialized with the caller's settings before it is returned.
		if (result != null)
			result.init(repositoryRoot,configuration,logger,servletContext);
		
		return(result);
	}

	/**
	 * A utility method that determines if a repository request is a file type request
	 */
	public static boolean isFileType(String repositoryType)
	{
		// The comparison ignores case, so "File" matches. A null argument throws
		// NullPointerException.
		return ("file".equals(repositoryType.toLowerCase()));
	}
	
	/**
	 * A utility method that determines if a repository request is a HTTP type request
	 */
	public static boolean isHttpType(String repositoryType)
	{
		return ("http".equals(repositoryType.toLowerCase()));
	}
	
	/**
	 * A utility method that determines if a repository request is a IBM FileNet Workplace type request
	 */
	public static boolean isFilenetWpType(String repositoryType)
	{
		return ("fnwp".equals(repositoryType.toLowerCase()));
	}
	
	/**
	 * A utility method that determines if a repository request is a IBM FileNet CE type request
	 */
	public static boolean isFilenetCeType(String repositoryType)
	{
		return ("fnce".equals(repositoryType.toLowerCase()));
	}
	
}
