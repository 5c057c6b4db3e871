/*
 * Combines three delegates behind the document repository, burn task and redaction persistence
 * interfaces: a persistence chosen by configuration, a document repository built by a factory, and
 * a burn engine that runs redactions. configure must run first. It builds the persistence, then
 * the repository (handed this controller), passes the collected parameters to the persistence, and
 * only then creates the engine, which also receives this controller. Nearly every other method
 * forwards to one of the three fields, so calling them before configure fails on a null field.
 * close and shutdown stop the engine and release the delegates.
 */
package ji.server.burner;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;

import ji.logging.jiLogger;
import ji.server.burner.batch.BatchScheduleThread;
import ji.server.burner.data.RedactionPolicyWrapper;
import ji.server.control.ControlRedactionRequest;
import ji.server.repository.DocumentRepository;
import ji.server.repository.RepositoryDocument;
import ji.server.repository.RepositoryFactoryResolver;
import ji.streamer.client.ExtendedRequestContext;
import ji.streamer.client.RequestContext;
import view.util.ConfigStore;

import startji.logging.jiLogManager;

public class RedactionController implements DocumentRepository, BurnTask, RedactionPersistence 
{

	/**
	 * Created last in configure by createProcessor, as either a RedactionBurner or a
	 * BatchScheduleThread; null until then.
	 */
	private BurnTask 				   engine;
	protected RedactionPersistence  	   persistence;
	private DocumentRepository			   repository;
	/**
	 * Name given to the constructor; passed to the persistence and repository factories, and used
	 * to label exceptions in shutdown.
	 */
	private String			 name;
	private ConfigStore     config;
	/**
	 * Read from redactionPersistence with default online; used only in configure.
	 */
	private String			 persistenceType;

	public RedactionController(String name) 
	{
		this.name = name;
	}

	public void configure(ConfigStore config, ServletContext context, BurnMarker environment) throws BurnException
	{
		this.config = config;

		// If no Redaction Persistence specified, default to 'online'
		persistenceType = config.getString("redactionPersistence", "online");

		String			repositoryType;

		repositoryType = config.getString("repositoryType", "http");

		// The persistence must exist before the loop below, because its parameter table drives the
		// loop and log() writes through it.
		persistence = RedactionPersistenceFactory.createPersistence(name, persistenceType);

		// The repository factory receives this controller while the engine field is still null.
		repository = RepositoryFactoryResolver.createRepositoryResourceFactory(
				name, repositoryType, config, this, context).getRepositoryDocumentManager();

		String      key;
		String 	    param;
		ConfigStore parmStore = null;
		
		// Collect the persistence parameters, falling back to their defaults
		parmStore = new ConfigStore();
		// Each row pairs a parameter name with its default value, which may be null.
		String[][] parmConfig = persistence.getParameterConfig();
		for (int i = 0; i < parmConfig.length; i++)
		{
			// Keys are lowercased with a fixed locale, so the lookup does not depend on the
			// server's default locale.
			key   = parmConfig[i][0].toLowerCase(Locale.ENGLISH);
			param = config.findString(key, ".", null);
			// Example: a row {"Timeout", "30"} with nothing configured stores timeout=30. A row
			// with a null default and no configured value is logged and left out of parmStore.
			if (param == null)
			{
				param = parmConfig[i][1];
				if (param != null) 
				{
					parmStore.put(key, param);
				}
				else
				{
					log("Redaction Controller parameter not configured:  " + key);
				}
			} 
			else 
			{
				parmStore.put(key, param);
			}
		}

		// The persistence sees only the collected parameters, not the full config.
		persistence.initialise(parmStore, environment);
		
		// Engine creation comes last, so the processor gets this controller with its persistence
		// already initialised. An unknown processor type throws IllegalArgumentException, which is
		// unchecked and escapes configure.
		engine = createProcessor();

	}


	public File   getTempDir()
	{
		return persistence.getTempDir();
	}

	public String getRedactionUrl()
	{
		// Returns the engine's redaction URL, not the name given to the constructor.
		return engine.getRedactionUrl();
	}

	public List   getUploadParameters()
	{
		return engine.getUploadParameters();
	}

	/**
	 * Logging goes through the persistence, so it works only after configure has created it.
	 */
	public void log(String msg)
	{
		persistence.log(msg);
	}

	public void log(String msg, Throwable e)
	{
		persistence.log(msg, e);
	}

	public jiScheduledBurn createScheduledBurn(boolean isLoad) throws BurnException
	{
		return persistence.createScheduledBurn(isLoad);
	}

	public jiScheduledBurn getScheduledBurn(String id) throws BurnException
	{
		return persistence.getScheduledBurn(id);
	}

	public List getScheduledBurnItems(Map parmMap) throws BurnException
	{
		return persistence.getScheduledBurnItems(parmMap);
	}

	public jiScheduledBurn saveScheduledBurn(jiScheduledBurn burn) throws BurnException
	{
		return persistence.saveScheduledBurn(burn);
	}

	public void deleteScheduledBurn(jiScheduledBurn burn) throws BurnException
	{
		persistence.deleteScheduledBurn(burn);
	}

	/**
	 * The calls from attach through getState forward to the engine created in configure.
	 */
	public void attach(ControlRedactionRequest request) 
	throws BurnException
	{
		engine.attach(request);
	}

	public int     start() throws BurnException
	{
		return engine.start();
	}
	public int     stop() throws BurnException 
	{
		return engine.stop();
	}

	public void    join()  
	{
		engine.join();
	}

	public int     getState() 
	throws BurnException
	{
		return engine.getState();
	}

	public String[][] getParameterConfig()
	{
		return persistence.getParameterConfig();
	}


	/**
	 * Does nothing here; configure initialises the persistence with the collected parameters
	 * instead.
	 */
	public void initialise(ConfigStore config, BurnMarker environment)
	{
	}


	/**
	 * Returns the persistence's repository manager, not the repository field built in configure.
	 */
	public DocumentRepository getRepositoryDocumentManager()
	{
		return persistence.getRepositoryDocumentManager();
	}


	public BurnMarker getEnvironment()
	{
		return persistence.getEnvironment();
	}

	public void init(String name)
	{

	}

	public boolean isConfigured()
	{
		return persistence.isConfigured();
	}

	public RedactionConfiguration getConfiguration()
	{
		return persistence.getConfiguration();
	}

	/**
	 * engine is null if configure failed before createProcessor. The engine is stopped and joined
	 * before the persistence is closed. Unlike shutdown, exceptions propagate and the repository
	 * is not shut down.
	 */
	public void   close() throws BurnException
	{
		if (engine != null)
		{
			engine.stop();
			engine.join();
		}
		persistence.close();
	}

	public void   redactionCancelled(jiScheduledBurn burn) throws BurnException
	{
		persistence.redactionCancelled(burn);
	}

	public void   redactionCompleted(jiScheduledBurn burn) throws BurnException
	{
		persistence.redactionCompleted(burn);
	}

	/**
	 * Ignores the processor; the engine is set only by configure.
	 */
	public void   setRedactionProcessor(ScheduledBurnProcessor processor)
	{
		return;
	}

	public List getLogData(Map parmMap) throws BurnException
	{
		return persistence.getLogData(parmMap);
	}

	public long validateQueueId(long queueId) throws BurnException
	{
		return persistence.validateQueueId(queueId);
	}


	public boolean lock(jiScheduledBurn burn)
	throws BurnException
	{
		return persistence.lock(burn);
	}


	public boolean unlock(jiScheduledBurn burn)
	throws BurnException
	{
		return persistence.unlock(burn);
	}

	public boolean unlock(RedactionPolicyWrapper updateWrapper) throws BurnException
	{
		return persistence.unlock(updateWrapper);
	}

	public void unlockProcessArea()
	{
		persistence.unlockProcessArea();
		return;
	}

	public void lockProcessArea()
	throws BurnException
	{
		persistence.lockProcessArea();
		return;
	}

	public String getDocURLParameters(jiScheduledBurn burn, boolean delete) throws UnsupportedEncodingException
	{
		return persistence.getDocURLParameters(burn, delete);
	}

	public BurnLog getBurnLog(jiScheduledBurn burn, int count) throws BurnException
	{
		return persistence.getBurnLog(burn, count);
	}

	public List getBurnList(jiScheduledBurn burn) throws BurnException
	{
		return persistence.getBurnList(burn);
	}
	
	public void traceBurn(String msg)
	{
		persistence.traceBurn(msg);
	}
	
	public void traceNet(String msg)
	{	
		persistence.traceNet(msg);
	}

	public void trace(String msg)
	{	
		persistence.trace(msg);
	}

	public void traceException(String msg, Throwable exception)
	{
		persistence.traceException(msg, exception);
		return;
	}
	
	/**
	 * Always 0 here, whatever the configuration.
	 */
	public long getPolicyTimeout()
	{
		return 0;
	}

	public void initialize(ConfigStore config, jiLogger logger) throws Exception
	{
		return;
	}

	/**
	 * The repository is closed first, and its failure propagates. Failures from the persistence
	 * close and the engine calls after it are only logged under this controller's name.
	 */
	public void shutdown()
	{
		repository.shutdown();

		try
		{
			persistence.close();
			// The engine is stopped only after the persistence has closed; if close throws, stop
			// and join are skipped.
			engine.stop();
			engine.join();
		}
		catch (Exception e)
		{
			jiLogManager.handleException(name, e);
		}
	}

	/**
	 * The repository methods below forward to the repository field, which is null before
	 * configure.
	 */
	public RepositoryDocument getDocument(RequestContext request) throws Exception
	{
		return repository.getDocument(request);
	}

	public void   release(RepositoryDocument document, RequestContext request)
	{
		repository.release(document, request);
	}

	public boolean isModifiedSince(Object date, RequestContext request)
	throws IOException
	{
		return repository.isModifiedSince(date, request);
	}

	public boolean isReady(RequestContext request) throws IOException
	{
		return repository.isReady(request);
	}

	public String  getETag(RequestContext request)
	{
		return repository.getETag(request);
	}

	public boolean isShared()
	{
		return repository.isShared();
	}

	public Date getLastModified(RequestContext request) throws IOException
	{
		return repository.getLastModified(request);
	}

	public BurnResourceStore createBurner(ExtendedRequestContext request, RepositoryDocument repositoryDocument, ConfigStore burnConfig, jiLogger logger) throws IOException
	{
		return repository.createBurner(request, repositoryDocument, burnConfig, logger);
	}


	/**
	 * Chooses the engine from redactionProcessorType (default online), matched ignoring case, so
	 * "OFFLINE" selects BatchScheduleThread. Any other value throws.
	 */
	private ScheduledBurnProcessor createProcessor() throws BurnException
	{
		String       processorType = null;
		ScheduledBurnProcessor burnProcessor = null;

		processorType = config.getString("redactionProcessorType", "online");
		if ("online".equalsIgnoreCase(processorType))
		{
			burnProcessor = new RedactionBurner(config, this);
		}
		else if ("offline".equalsIgnoreCase(processorType))
		{
			burnProcessor = new BatchScheduleThread(config, this);
		}
		else
		{
			throw new IllegalArgumentException("Invalid configuration:  redactionProcessorType=" + processorType + "  Must be 'online' or 'offline'");
		}

		return burnProcessor;
	}

	/**
	 * Unlike the other repository methods, this one and createDocument return null instead of
	 * failing when configure has not built the repository.
	 */
	public String newDocumentId()
	{
		if (repository == null) 
		{
			return null;
		}
		return repository.newDocumentId();
	}

	public RepositoryDocument createDocument(String id)
	throws IllegalArgumentException, IOException
	{
		if (repository == null) 
		{
			return null;
		}
		return repository.createDocument(id);
	}
}
