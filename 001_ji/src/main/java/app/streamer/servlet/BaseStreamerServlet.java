/*
 * Fetches documents from a configured repository into an on-disk cache, splits them into pages,
 * thumbnails and resources through pooled splitter entries, and streams the results to clients as
 * plain HTTP bodies or multipart MIME parts. initSubParameters must run first: it reads every
 * setting into fields, picks an authentication mode, resolves and versions the cache root, then
 * builds the shared document cache and, when session auth caching is on, the expiry thread.
 * serveRequest dispatches on the request type, and nearly every path goes through prepareDocument,
 * which decides whether to refetch via generateDocument and then checks access against a
 * per-document auth cache keyed by ETag. Generated files are gzipped at most once at a time per
 * path under a static lock set, and cache files are released in finally blocks after sending.
 * Searches are tracked per HTTP session in a Hashtable of SearchStatusWriter objects, which a new
 * search prunes and waits on before it starts.
 */
package app.streamer.servlet;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessControlException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import ji.document.DocumentFlags;
import ji.document.SearchableDocument;
import ji.document.TrackedSearch;
import ji.filter.search.Search;
import ji.image.PageImage;
import ji.io.DataSource;
import ji.io.LicenseSession;
import ji.io.StreamException;
import ji.io.StreamUtils;
import ji.logging.jiLogger;
import ji.net.RequestException;
import ji.net.multipart.DefaultMultipartHeaders;
import ji.net.multipart.HeaderField;
import ji.net.multipart.MultipartHeaders;
import ji.net.multipart.MultipartUtils;
import ji.net.multipart.ParameterHeaderField;
import ji.pool.PoolItem;
import ji.pool.Poolable;
import ji.res.LicenseChecker;
import ji.server.repository.DocumentRepository;
import ji.server.repository.RepositoryDocument;
import ji.server.repository.RepositoryFactoryResolver;
import ji.server.repository.jiRepositoryResourceFactory;
import ji.server.response.Response;
import ji.server.util.InitException;
import ji.server.util.ServerProperties;
import ji.server.util.ServerSupport;
import ji.server.util.ServletPaths;
import ji.server.util.cl.WorkingDirectoryException;
import ji.streamer.cache.CacheManager;
import ji.streamer.cache.SerializableDocumentMeta;
import ji.streamer.cache.DocumentCache;
import ji.streamer.cache.DocumentCache2;
import ji.streamer.cache.FileDocumentStore;
import ji.streamer.cache.CachedDocument;
import ji.streamer.client.DocumentRequestContext;
import ji.streamer.client.RequestContext;
import ji.streamer.client.SearchStatusWriter;
import ji.streamer.splitter.SplitPoolEntry;
import ji.streamer.splitter.SplittableDocument;
import ji.streamer.splitter.PageSplitException;
import ji.streamer.splitter.SplitterException;
import ji.streamer.splitter.BaseStreamer;
import ji.streamer.splitter.SplitterKey;
import jibs.DurationParser;
import view.util.BoolParser;
import view.util.ConfigStore;
import view.util.FlagUtils;
import view.util.StringUtil;

import startji.logging.jiLogManager;

public abstract class BaseStreamerServlet extends DocIdServlet
{
	private static final long serialVersionUID = 4763288424435816880L;
	/**
	 * Separator written between multipart part headers, boundaries and bodies in
	 * sendMultipartResources; for these two ASCII characters the default charset gives the bytes
	 * 13 and 10.
	 */
	public static final byte[] CRLF_BYTES = "\r\n".getBytes();
	/**
	 * When true, addHeaders advertises bulkresourcerequest=true to the client as one of the
	 * numbered custom parameters.
	 */
	private boolean bulkResourcesEnabled = true;
	/**
	 * Governs gzip for pages, resources and whole documents, and is also passed to the cache when
	 * asking whether a page file needs writing and which page file to return.
	 */
	protected boolean gzipEnabled        = true;
	/**
	 * Sent to the client as the mimeStreaming parameter; it also lets servePage use the
	 * transformed-page path and makes generateDocument mark every analysed document complete.
	 */
	private boolean mimeStreamingEnabled = true;

	/**
	 * Path of an optional performance log; init opens it only when its parent directory already
	 * exists, otherwise performanceLog stays null and writes are dropped.
	 */
	private String performanceLogFile = null;
	/**
	 * Passed to every pooled BaseStreamer created by createEntryFactory; the property value
	 * replaces this default at init.
	 */
	protected int thumbSize           = 120;
	/**
	 * Handed unchanged to each BaseStreamer; -1 is the default kept when the property is absent.
	 */
	protected long tokenParsingTimeout = -1;
	
	/**
	 * Starts true, but when properties exist init reads it with a default of false; when true the
	 * whole cache root is emptied at every start.
	 */
	private boolean cacheEmptyOnRestart = true;
	/**
	 * When true, generateDocument calls setLocked(true) on the document entry after analysing it.
	 */
	private boolean fullPdfOptimization = true;

	/**
	 * Registry of per-document caches keyed by document id; created once under the servlet lock at
	 * the end of init, cleared and set to null in destroy.
	 */
	public CacheManager documentCache;
	/**
	 * Taken from the repository factory at init; supplies ETags for the auth cache and is shut
	 * down in destroy.
	 */
	protected DocumentRepository repositoryManager = null;

	/**
	 * Null unless init opened the performance log file; writePerformanceLog checks for null.
	 */
	PrintWriter performanceLog = null;
	/**
	 * Set only when the cache path resolves with no configuration error so far; the docstore
	 * directory and its ver.dat version file live under it.
	 */
	private File cacheRoot;
	
	/**
	 * Defaults for cache check interval, size limit and age limit; init overwrites all three when
	 * properties exist and passes them to DocumentCache2.
	 */
	private long cacheCheckTime     = TimeUnit.SECONDS.getMillis() * 30L;
	private long cacheSizeLimit     = DurationParser.MEGABYTES.getBytes() * 10L;
	private long cacheAgeLimit      = TimeUnit.MINUTES.getMillis() * 5L;
	
	// thread used to remove authenticated cookies from the local store 
	private AuthExpiryThread authExpiryThread;
	// timeout of authenticated cookies and resulting data from the local store
	private long sessionAuthTimeout = 60000;
	// cache in which authenticated session cookies and resulting data, are stored
	private HashMap authCache = new HashMap();
	
	/**
	 * Minimum interval in milliseconds between asking the repository whether a cached document
	 * changed: negative means never ask, 0 means ask on every access, positive values are compared
	 * in prepareDocument with the time stored through setSize.
	 */
	private long modifiedDocumentCheckTime = -1;

	/**
	 * Read once at init and passed with maxPreCacheWorkers to PreCacheManager.getInstance in
	 * queueRequest.
	 */
	long maxPreCacheWorkerAge; //time to live for pre-cache workers
	int maxPreCacheWorkers; // max number of pre cache workers
	
	/**
	 * 0 for session, 1 for parameter and 2 for system authentication, as chosen from the
	 * authentication property in init.
	 */
	private int authenticationMode;
	/**
	 * Built from the allowedIPAddresses property only when parameter or system authentication is
	 * configured; while null, isAllowedClient refuses every client.
	 */
	private PatternList allowedIpFilter;
	/**
	 * Receives request types 109 and 110 from onClientRequest once initAuthentication has set the
	 * handler-enabled flag.
	 */
	private CookieSessionHandler authHandler;
	
	/**
	 * Built by createRepository; every lookup of the repository document manager goes through it,
	 * and destroy releases its resources.
	 */
	protected jiRepositoryResourceFactory repositoryResourceFactory;

	/**
	 * Maps keys to threads that destroy interrupts and joins through stopTransformationThreads;
	 * the field is set to null afterwards so a second destroy skips that step.
	 */
	private HashMap transformationThreads = new HashMap();

	/*
	 * Are we currently gzipping any files? This is important as we can have more than one request for a "page" at any one time
	 * and we don't want to be issuing more than one gzip operation at once
	 */
	private static Set activeGzipFiles = new HashSet();

	/**
	 * Runs the parent's initialisation, then, only when properties exist, reads every setting;
	 * each configuration problem sets error, and after the version lookup an error makes init
	 * throw InitException(1351). On success it may empty the cache root and rewrite its version
	 * file, creates the document cache once, starts the auth expiry thread when sessionAuthTimeout
	 * is not negative, and requires a repository manager before opening the optional performance
	 * log.
	 */
	@Override
	public boolean initSubParameters(final ServletConfig config) throws InitException, ServletException 
	{
	    // A failure in the parent makes error true from the start, so none of the settings below
	    // are read.
	    boolean error = !super.initSubParameters(config);

		if ((!error) && (getProperties() != null)) 
		{
		    // Must run before getRepositoryDocumentManager is called near the end of this method;
		    // an absent repositoryType becomes http inside createRepository.
		    String type = createRepository(ServerProperties.getString(getProperties(), "repositoryType", null), new ConfigStore(getProperties()), this, getServletContext());

            log(getServletName() + " created with repository type of " + type);

			// The default here is false even though the field itself starts true.
			cacheEmptyOnRestart      = ServerProperties.getBooleanParam(getProperties(), "cacheEmptyOnRestart", false);
			thumbSize                = ServerProperties.getIntParam(getProperties(), "thumbSize", thumbSize, "pixels", 10, this);
			fullPdfOptimization      = ServerProperties.getBooleanParam(getProperties(), "fullPDFOptimization", fullPdfOptimization);

			performanceLogFile       = ServerProperties.getString(getProperties(), "performanceLogFile", null);
			bulkResourcesEnabled     = ServerProperties.getBooleanParam(getProperties(), "bulkResources", bulkResourcesEnabled);
			gzipEnabled              = ServerProperties.getBooleanParam(getProperties(), "gzip", gzipEnabled);
			mimeStreamingEnabled     = ServerProperties.getBooleanParam(getProperties(), "enableStreamerMimeLogic", mimeStreamingEnabled);
			
			// These limits only take effect through the DocumentCache2 constructor at the end of
			// this method, so a change here alters cache checking, expiry and size only for caches
			// built afterwards.
			cacheCheckTime           = ServerProperties.getDurationParam(getProperties(), "cacheCheckTime", TimeUnit.MILLISECONDS, "1h", "30ms", this);
			cacheSizeLimit           = ServerProperties.getSizeParam(getProperties(), "cacheSizeLimit", DurationParser.BYTES, "100mb", "10mb", this);
			cacheAgeLimit            = ServerProperties.getDurationParam(getProperties(), "cacheAgeLimit", TimeUnit.MILLISECONDS, "1d", "5ms", this);
			tokenParsingTimeout      = ServerProperties.getDurationParam(getProperties(), false, "tokenParsingTimeout", tokenParsingTimeout, TimeUnit.MILLISECONDS, 0L, this);
			
			// Pre-cache worker age and count are used only when queueRequest obtains the
			// PreCacheManager instance.
			maxPreCacheWorkerAge     = ServerProperties.getDurationParam(getProperties(), false, "maxPreCacheWorkerAge", 60000L, TimeUnit.MILLISECONDS, 30000L, this);
			maxPreCacheWorkers       = ServerProperties.getIntParam(getProperties(), "maxPreCacheWorkers", 1, "threads", 1, this);
			
			// what form of user authentication to use
			String authMode = ServerProperties.getString(getProperties(), "authentication", "session");

			// A missing value or session selects mode 0 with no handler, so the handler-enabled
			// flag is never set and onClientRequest ignores every request.
			if ((authMode == null) || "session".equalsIgnoreCase(authMode)) 
			{
				authenticationMode = 0;
			}
			else if ("parameter".equalsIgnoreCase(authMode)) 
			{
				authenticationMode = 1;

				// Parameter mode initialises the handler with useParams true; any failure in
				// initAuthentication, including a missing allowedIPAddresses property, is a
				// configuration error.
				if (!initAuthentication(ServerProperties.getString(getProperties(), "authentication.handler", "default"), true)) 
				{
					error = true;
					logConfigError("Streamer user authentication via parameters failed to initialise.");
				}

			}
			else if ("system".equalsIgnoreCase(authMode)) 
			{
				authenticationMode = 2;
				// System mode uses the same handler set-up with useParams false.
				if (!initAuthentication(ServerProperties.getString(getProperties(),	"authentication.handler", "default"), false)) 
				{
					error = true;
					logConfigError("Streamer user authentication via system failed to initialise.");
				}

			} 
			else 
			{
				// Any other value, for example cookie, is rejected as a configuration error and
				// leaves authenticationMode at its default.
				error = true;
				logConfigError("Invalid authentication parameter:  " + authMode	+ ".");
			}

			// The cache location is chosen in three steps: the cacheRoot property, else
			// WEB-INF/data/<servlet name> under the web application, else a cache folder prepared
			// in the working directory.
			String cacheRootName = ServerProperties.getString(getProperties(), "cacheRoot", null);
			if(StringUtil.isEmptyString(cacheRootName))
			{
				File wi = null;
				
				try
				{
					// Resolution failures are logged only at trace level 36; wi then stays null
					// and the working-directory fallback below applies.
					wi = ServletPaths.resolveServletFile("WEB-INF/", config.getServletContext(), serverContext.getLogger(true), jiLogManager.isTrace(36), false, false, "Default cache location");
				}
				catch (WorkingDirectoryException badEx)
				{
					if(jiLogManager.isTrace(36))
						logConfigError("Default cache location: " + badEx.getMessage()); 
				}
				
				if(wi != null)
				{
					try
					{
						if(wi.exists())
						{
							// For a servlet named streamer this gives WEB-INF/data/streamer,
							// created when missing.
							File data = new File(wi, "data/" + getServletName());
							
							try
							{
								if(!data.exists())
								{
									// When mkdirs fails cacheRootName stays empty, so the
									// working-directory fallback below is tried next.
									if(!data.mkdirs())
									{
										log("Unable to create data directory: " + data.getAbsolutePath());
									}
									else
									{
										cacheRootName = data.getAbsolutePath();
									}
								}
								else
								{
									cacheRootName = data.getAbsolutePath();
								}
							}
							catch(SecurityException se)
							{
								log("Unable to automatically determine document cache directory due to a security problem accessing " + data.getAbsolutePath() + ": " + se.getMessage());							
							}
						}
						else
						{
							log("Unable to find WEB-INF directory.");
						}
					}
					catch(SecurityException se)
					{
						log("Unable to automatically determine document cache directory due to a security problem accessing " + wi.getAbsolutePath() + ": " + se.getMessage());
					}
				}
				else
				{
					log("Potential problem trying to resolve WEB-INF directory under web application.");
				}
			}
			
			if(StringUtil.isEmptyString(cacheRootName))
			{
				// Last fallback: a cache folder under the servlet's working path, prepared with
				// the initstserv tag.
				cacheRootName = ServerSupport.prepareWorkingDirectory("initstserv", new File(getWorkingPath()), "cache", serverContext).getAbsolutePath();
			}
			
			if(!(StringUtil.isEmptyString(cacheRootName)))
			{
			    File tmp      = null;
			    String errMsg = null;
			    
                try
                {
                    // Whatever name was chosen is resolved once more, and its absolute path
                    // replaces the name before it is checked.
                    tmp = ServletPaths.resolveServletFile(cacheRootName, config.getServletContext(), serverContext.getLogger(true), jiLogManager.isTrace(36), false, false, "Defined Cache Path");
                }
                catch (WorkingDirectoryException badEx)
                {
                    if(jiLogManager.isTrace(36))
                        logConfigError("Defined Cache Path: " + badEx.getMessage());
                }
			    
				if(tmp != null)
				{
				    cacheRootName = tmp.getAbsolutePath();
					// resolveFile returns null when the directory is usable and an error message
					// otherwise; a message marks a configuration error.
					errMsg        = ServerSupport.resolveFile("cacheRoot", tmp);
				}
                else
                {
                    // An unresolvable cache path is a configuration error without its own message
                    // beyond any trace log above.
                    error = true;
                }
				
                if(errMsg != null)
				{
					error = true;
					logConfigError(errMsg + ". Not found:  " + cacheRootName);
				}
				
				if(!error)
				{
					// cacheRoot is assigned only when no earlier setting, including
					// authentication, has failed, so a later error leaves it null.
					cacheRoot = tmp;
					log("Document cache root cacheRoot set up as " + cacheRoot);
				}				
			}
			else
			{
				error = true;
				logConfigError("Unable to create Streamer cache folder.");
			}
			
			// A negative timeout disables auth caching: no expiry thread starts, and getAuthResult
			// and cacheAuthResult then return at once.
			sessionAuthTimeout = ServerProperties.getDurationParam(getProperties(), "sessionAuthenticationTimeout", 1L, TimeUnit.MINUTES, -1L, this);

			if (sessionAuthTimeout < 0) 
				log("No session authentication caching configured");
			else
				log("Session authentication caching configured, with a timeout of " + sessionAuthTimeout + "ms");

			modifiedDocumentCheckTime = ServerProperties.getDurationParam(getProperties(), "modifiedDocumentMinimumCheckTime", TimeUnit.MINUTES, "120s", "-1", this);
			
			// When documents are declared uniquely identified, the modification check is switched
			// off whatever modifiedDocumentMinimumCheckTime says.
			if(ServerProperties.getBooleanParam(getProperties(), "modifiedDocumentsUniquelyIdentified", false))
				modifiedDocumentCheckTime = -1;

			if (modifiedDocumentCheckTime < 0)
				log("Repository will never be queried for document modification time");
			else if (modifiedDocumentCheckTime == 0)
				log("Repository will be queried for document modification time at every access");
			else 
				log("Repository will be queried for document modification time no more often than " + modifiedDocumentCheckTime + "ms");
		}
		else
		{
			log("No properties file in web.xml");
		}

		// The product version is needed before the error check because it is compared with and
		// written into the cache's ver.dat file.
		String version = LicenseChecker.getVersion(logName, true);

		if (error) 
		{
			log("Unable to start servlet due to problems with the properties file (see Servlet logs)");
			throw new InitException(1351);
		}
		else 
		{
			// The || short-circuits, so with cacheEmptyOnRestart the version file is not read at
			// all; the directory is emptied and a fresh ver.dat written in both cases.
			if(cacheEmptyOnRestart || isCacheVersionStale(cacheRoot, version))
			{
				if(cacheEmptyOnRestart)
					log("Emptying cache files");
				else
					log("Emptying cache files due to version change");
				
				// cleanDirectory returns null on success or a message describing what could not be
				// removed; a failure stops the servlet so two streamers never share a half-cleaned
				// cache.
				String msg = FileDocumentStore.cleanDirectory(cacheRoot);
				
				if(msg != null)
				{
					log("Unable to remove all files from " + cacheRoot + ". Please ensure that the location specified by the 'cacheRoot' parameter is exclusively used by a single streamer.");
					log(msg);
					throw new InitException(1351);
				}
				else if(!writeCacheVersion(cacheRoot, version))
				{
				    log("There was a problem writing the document cache version");
					throw new InitException(1351);
				}
			}
			
			// The servlet lock ensures the document cache is created only once even if init runs
			// again.
			synchronized(this)
			{
				if(documentCache == null)
					documentCache = new DocumentCache2(new File(cacheRoot, "docstore"), cacheCheckTime, getExpiryTimeMillis(), cacheAgeLimit, cacheSizeLimit, this, getLogName());
				
				// the interval between auth session-information expiry thread runs
				if (sessionAuthTimeout > -1) 
				{
					// The expiry interval is half the auth timeout, capped at 30 seconds: a 60000
					// ms timeout checks every 30000 ms, a 20000 ms timeout every 10000 ms.
					long authCheckInterval = Math.min(30000L, sessionAuthTimeout / 2L);
					authExpiryThread = new AuthExpiryThread(authCheckInterval);
					authExpiryThread.start();
				}				
			}		

			// Without a repository manager no document can be fetched, so init fails here instead
			// of at the first request.
			repositoryManager = getRepositoryDocumentManager();

			if (repositoryManager == null) 
			{
				log("Repository manager is null, unable to continue.");
				throw new InitException(1351);
			}

			try 
			{
				// The performance log is opened only when its parent directory exists; a file that
				// cannot be created is logged and otherwise ignored.
				if (performanceLogFile != null && performanceLogFile.length() > 0) 
				{
					File log = new File(performanceLogFile);
					File parent = log.getAbsoluteFile().getParentFile();
					if (parent.exists() && parent.isDirectory()) 
					{
						log("creating performance log file in " + log.getAbsolutePath());
						performanceLog = new PrintWriter(new FileOutputStream(log));
					}
				}

			} 
			catch (FileNotFoundException e) 
			{
				log("couldn't create performance log");
			}

			// Both writes are no-ops when no performance log was opened.
			writePerformanceLog(new Date().toString());
			writePerformanceLog("----------------------------\n");

			// error is false on this branch, so a completed init always returns true.
			return !error;
		}
	}
	
	/**
	 * Defaults a missing type to http, builds the factory that every later repository lookup uses,
	 * and returns the type actually used so init can log it.
	 */
	protected String createRepository(String repositoryType, final ConfigStore config, final jiLogger logger, final ServletContext context)
	{
	    if(repositoryType == null)
	        repositoryType = "http";

	    repositoryResourceFactory = RepositoryFactoryResolver.createRepositoryResourceFactory(logName, repositoryType, config, logger, context);
	    
	    return repositoryType;	    
	}
	
	/**
	 * Delegates to the factory, so it can only be called after createRepository has stored one.
	 */
	public DocumentRepository getRepositoryDocumentManager() 
	{
	    return repositoryResourceFactory.getRepositoryDocumentManager();
	}
	
	/**
	 * Builds the IP filter and a cookie session handler and returns true only when the handler
	 * exists, reports isReady and the allowedIPAddresses property is set. default and Workplace
	 * select built-in handlers; any other value is treated as a class name and instantiated, and
	 * an instantiation failure is printed and leaves authHandler null. Success also sets the
	 * AUTH_HANDLER_ENABLED flag under this servlet's log name, which onClientRequest checks.
	 */
	private boolean initAuthentication(String handler, boolean useParams) 
	{
		boolean error = true;
		String allowedAddresses = ServerProperties.getString(getProperties(), "allowedIPAddresses", null);
		// A missing address list still builds an empty filter, but the method then returns false
		// because allowedAddresses is null.
		allowedIpFilter = new PatternList(allowedAddresses == null ? "" : allowedAddresses);
		Properties properties = getProperties();
		ConfigStore configStore = new ConfigStore(false);

		// Only properties under the authentication. prefix are handed to the handler's init.
		configStore.addProperties(properties, "authentication.");
		if ("default".equalsIgnoreCase(handler))
		{
			authHandler = new SignInServlet();
		}
		else if ("Workplace".equalsIgnoreCase(handler)) 
		{
			authHandler = new SignInHandler();
		}
		else 
		{
			
			try 
			{
				authHandler = (CookieSessionHandler) BoolParser.newInstance(handler);
			} 
			catch (Exception c) 
			{
				c.printStackTrace();
			}

		}

		if (authHandler != null) 
		{
			authHandler.init(configStore, useParams, this);
			if (authHandler.isReady() && allowedAddresses != null) 
				error = false;
		}

		if (!error)
			FlagUtils.setFlag(DocumentFlags.AUTH_HANDLER_ENABLED, true, logName);
		
		return !error;
	}
	
	/**
	 * Returns whether or not, the cache directory, argument root, has the same version as the argument version.
	 * This is to control whether or not streamer files for the previous version need to be removed before streaming can commence.
	 * 
	 * @param root The root directory of the document cache.
	 * @param version The current version of the product.
	 * @return Whether or not the current version, does not match that stored in the cache directory.
	 */
	private boolean isCacheVersionStale(File root, String version)
	{
		// Starts as stale; only a readable ver.dat whose version matches and whose e property is
		// true turns it false.
		boolean result = true;
		
		try
		{
			BufferedReader br = null;

			try 
			{
				File dir        = new File(root, "docstore");
				File perfFile   = new File(dir, "ver.dat");
				
				if (perfFile.exists()) 
				{
					Properties prop = new Properties();
					boolean loaded  = false;
					// If opening the file fails, the FileNotFoundException escapes the inner try
					// and is swallowed by the outer IOException handler, leaving the result stale.
					InputStream fis = new FileInputStream(perfFile);
					
					try
					{
						prop.load(fis);
						loaded = true;
					}
					catch (FileNotFoundException fnfe)
					{
						log("Could not find properties configuration file at " + perfFile.getAbsolutePath());
					} 
					catch (IOException ioe)
					{
						log("Error reading properties configuration file at " + perfFile.getAbsolutePath() + " " + ioe.getMessage());
					} 
					finally
					{
						if (fis != null)
						{
							fis.close();
						}
					}
					
					if (loaded)
					{
						try
						{
							String ver = prop.getProperty("version");
							
							if (version.equals(ver))
							{
								log("Cache version on disc=" + ver + ", current version=" + version);
								//so, if we have got the cache version we want, then the only reason we would'nt use it is if we are not meant to...
								if(ServerProperties.getBooleanParam(prop, "e", false))
								{
									result = false;
								}
							}
							else
							{
								log("document repository version file contains invalid data");
							}
						} catch (NumberFormatException nfe) 
						{
							log("document repository version file contains invalid data");
						}
					}
					else
					{
						log("problem loading document repository version file missing");
					}
					
					// A stale version file is deleted so it cannot vouch for the cache again; init
					// rewrites it after emptying the cache root.
					if (result)
					{
						perfFile.delete(); //will get re-written once we've started the servlet
					}
				} 
				else 
				{
					log("document repository version file missing");
				}
			}
			finally 
			{
				if (br != null) 
				{ 
					br.close(); 
				}
			}
		} 
		catch (IOException ioe) 
		{
		}
		
		return result;
	}
	
	/**
	 * Writes the argument version to the args cache directory.
	 * 
	 * @param root The cache directory to write the version to.
	 * @param version The version of the product.
	 * @return Whether or not the version was written to the cache directory. Returns false if there is a problem. 
	 */
	private boolean writeCacheVersion(File root, String version)
	{
		try 
		{
			OutputStream os = null;
			
			try
			{				
				File dir        = new File(root, "docstore");
				File perfFile   = new File(dir, "ver.dat");
				
				if(!dir.exists())
					dir.mkdirs();

				Properties prop = new Properties();
				
				prop.put("version", version);
				prop.put("e", "true");
				os = new FileOutputStream(perfFile);
				prop.store(os, null);
				
				return true;
			}
			finally
			{
				if (os != null) 
				{
					os.close();
				}
			}
		}
		catch (IOException e)
		{
			log("couldn't create version file: " + e.getMessage());
			e.printStackTrace();

			return false;
		}
	}

	/**
	 * Appends a newline and flushes after every entry so the log is readable while the servlet
	 * runs.
	 */
	private void writePerformanceLog(String text) 
	{
		if (performanceLog != null) 
		{
			performanceLog.write(text);
			performanceLog.write("\n");
			performanceLog.flush();
		}
	}

	/**
	 * Shuts down in order: performance log, transformation threads, document cache, repository,
	 * auth expiry thread, auth cache, pre-cache manager, repository factory, then the parent. Each
	 * field is nulled after use so a second call skips that step; any exception is printed and the
	 * steps after it are skipped.
	 */
	@Override
	public void destroy() 
	{
		try 
		{

			if (performanceLog != null) 
			{
				performanceLog.close();
			}

			if (transformationThreads != null) 
			{
				stopTransformationThreads();
				transformationThreads = null;
			}

			if(documentCache != null)
			{
				documentCache.clearAll();
				documentCache = null;
			}

			if(repositoryManager != null)
				repositoryManager.shutdown();
			
			if (authExpiryThread != null)
			{
				// stopThread sets the stop flag and interrupts the sleeping thread, and join then
				// waits for its loop to exit before the auth cache is cleared.
				authExpiryThread.stopThread();
				try {
					authExpiryThread.join();
				} catch (InterruptedException jie) { }
				authExpiryThread = null;
			}
			
			if (authCache != null) 
			{
				authCache.clear();
				authCache = null;
			}

			PreCacheManager.shutdownInstance();
			
			if(repositoryResourceFactory != null)
			{
			    repositoryResourceFactory.releaseResources();
			    repositoryResourceFactory = null;
			}

			super.destroy();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Looks up a resource file in the document's cache, using the static store for thumbnail
	 * resources; when it is missing or absent, the request's page is regenerated through the pool
	 * with forceRepaint and the lookup repeated. The result may still be null or missing, which
	 * callers treat as not found.
	 */
	private File getResourceFile(DocumentCacheEntry document, DocumentRequestContext context, String resourceId, boolean thumb) throws IOException, SplitterException
	{
		if(document == null)
			document = prepareDocument(context);

		if(document == null)
			return null;

		DocumentCache cache = document.getCache();
		
		if(cache == null)
			throw new IOException("Unable to obtain resource handler.");
		
		File f = null;
		
		if(thumb)
			f = cache.getStaticResourceFile(resourceId);
		else
			f = cache.getResourceFile(resourceId);
		
		if((f == null) || (!(f.exists())))
		{
			generatePageFromPool(document, null, context, true, context.getPageNumber());

			if(thumb)
				f = cache.getStaticResourceFile(resourceId);
			else
				f = cache.getResourceFile(resourceId);
		}
		
		return f;
	}
	
	/**
	 * Called in finally after a resource is sent, deleting it from the document's cache; it
	 * prepares the document again when none is passed.
	 */
	private void releaseResource(DocumentCacheEntry document, DocumentRequestContext context, String resourceId, boolean thumb) throws IOException, SplitterException
	{
		if(document == null)
			document = prepareDocument(context);

		if(document == null)
			return;

		DocumentCache cache = document.getCache();
		
		if(cache == null)
			throw new IOException("Unable to obtain resource handler.");
		
		if(thumb)
			cache.deleteStaticResource(resourceId);
		else
			cache.deleteResource(resourceId);		
	}
		
	/**
	 * Hands request types 109 and 110 to the authentication handler, but only once the
	 * handler-enabled flag is set and the client's address passes the IP filter; every other
	 * request is left alone.
	 */
	protected void onClientRequest(RequestContext request) 
	{
		if(FlagUtils.isFlagSet(DocumentFlags.AUTH_HANDLER_ENABLED, logName) && isAllowedClient(request))
		{			
			switch (request.getRequestType())
			{
				case 109 :
				case 110 :
					authHandler.handleRequest(request);
				break;
			}
		}
	}

	/**
	 * False when no filter exists, so without parameter or system authentication no client is
	 * allowed.
	 */
	private boolean isAllowedClient(RequestContext request)
	{
		boolean allowed = false;
		
		if(allowedIpFilter != null)
			allowed = allowedIpFilter.matches(request.getRemoteAddress());
		
		return allowed;
	}
	
	/**
	 * Opens the per-document cache for the request's document id in the shared registry.
	 */
	private DocumentCache getDocumentCache(RequestContext context)
	{
		return (DocumentCache) documentCache.openCache(context.getDocumentId());
	}
	
	/**
	 * Checks the licence first, returns early when a startup error was already reported, and sends
	 * the version header before dispatching document requests by type. 100 sends the whole
	 * document, 101 and 111 a page, 104 a thumbnail through the same page path, 102 and 103 single
	 * resources, 106 several resources, 107 and 108 start and cancel searches, 109 and 110 queue
	 * pre-caching; other types throw RequestException. Contexts that are not document requests
	 * only receive the version header.
	 */
	protected void serveRequest(HttpServletRequest request, HttpServletResponse response, RequestContext context) throws RequestException, ServletException, SplitterException, IOException, InitException
	{				
		try
		{	
			checkLicense(context);

			if (handleStartupError(request,	response, context.getClientLanguage(),getLogName()))
			{
				return;
			}

			sendVersionHeader(request, response);								

			if(context instanceof DocumentRequestContext)
			{
				DocumentRequestContext documentContext = ((DocumentRequestContext)context);

				switch(documentContext.getRequestType())
				{
					case 100 : 
						sendWholeDocument((DocumentCacheEntry)null, response, ((RequestContext)documentContext));
						break;
	
					case 101 :
						servePage(response, documentContext);
						break;
	
					case 102 :
						sendPageResource(response, documentContext);
						break;
	
					case 103 :
						sendThumbResource(response, documentContext);
						break;
	
					case 104 :
						serveAlternatePage(response, documentContext);
						break;
	
					case 106 :
						sendMultipartResources(request, response, documentContext);
						break;
	
					case 107 :
						search(request, response, documentContext);
						break;
					case 108 :
						cancelSearch(request, response, documentContext);
						break;
					case 109 :
						queueRequest(response, documentContext);
						break;
					case 110 :
						queueRequest(response, documentContext);
						break;
					case 111 :
						servePage(response, documentContext);
						break;
					default:
						throw new RequestException("Unknown request type");
				}
			}
		}
		catch(InitException e)
		{
			log("Problem serving client request: " + e.getMessage());
			throw e;
		}
		catch(RequestException e)
		{
			log("Invalid client request: " + e.getMessage());
			log("Request URI: " + request.getRequestURI() + "?" + request.getQueryString());
			throw e;
		}
	}
		
	/**
	 * Acquires a splittable document from the pool entry and, for thumbnails or pages, optionally
	 * writes the image into the cache and checks the written file, then refreshes the page's
	 * PageInfo and persists the document metadata when any field changed. Returns true once page
	 * information exists; any failure inside the main try is logged and replaced by a
	 * SplitterException with a generic message.
	 */
	private boolean generatePage(DocumentRequestContext context, DocumentCacheEntry document, int pageNumber, SplitPoolEntry docPool, boolean forceRepaint) throws SplitterException
	{
		PageInfo page = null;
		boolean trace = jiLogManager.isTrace(36);		
		SplittableDocument doc;
		
		try
		{
			doc = docPool.acquire(document, false);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			jiLogManager.handleException(logName, e);
			throw new SplitterException("Can't retrieve doc: " + e.getMessage());
		}
			
		if(doc == null)
			throw new SplitterException("Can't retrieve doc");

		try
		{
			DocumentCache docInfo = document.getCache();
							
			if(docInfo == null)
				docInfo = getDocumentCache(context);

			boolean hasThumb = false;
			// Thumbnail requests are types 104 and 110; a document that cannot render thumbnails
			// falls back to a full page.
			boolean processedThumb = isThumbRequest(context);

			if(processedThumb && !doc.supportsBookmarks())
			{
				processedThumb = false;

				if(trace)
					log("Generating page instead of thumb (unable to render) for " + pageNumber + " of " + context.getDocumentId());
			}

			if(processedThumb)
			{
				if(forceRepaint)
				{
					int resolution = context.getThumbnailSize();

					if(docInfo.thumbNeedsWriting(pageNumber, resolution))
					{
						// A null stream means the thumbnail is not this call's to write; asking
						// thumbNeedsWriting again counts it as done when it has been written by
						// then.
						OutputStream out    = docInfo.getThumbOutputStream(pageNumber, resolution);

						if(out != null)
						{
							try
							{
								hasThumb = doc.writeScaledPage(pageNumber, out, docInfo, resolution);

								out.flush();
								out.close();
							}
							finally
							{
								StreamUtils.closeQuietly(out);
								// finishedWritingThumb runs even when writeScaledPage throws, so
								// the cache never keeps the thumbnail marked as being written.
								docInfo.finishedWritingThumb(pageNumber, resolution);
							}
							
							if(trace)
								log("Generated thumbnail " + pageNumber + " of " + context.getDocumentId());
						}
						else if(!docInfo.thumbNeedsWriting(pageNumber, resolution))
						{
							hasThumb = true;
						}
						else
						{
							hasThumb = false;
						}
					}
					else
					{
						hasThumb = true;
					}
					
					File f = docInfo.getThumbnailFile(pageNumber, resolution);
					
					try
					{
						String path = null;
						
						if(f != null)
							path = f.getAbsolutePath();

						// A failed write or a missing file aborts with a SplitterException; the
						// finally block below still calls deleteThumbnail for this page and size.
						if(!hasThumb || (path == null))
						{
							log("******* there was a problem saving the page as a thumbnail for doc " + context.getDocumentId());
							throw new SplitterException("there was a problem saving the page as a thumbnail for doc " + context.getDocumentId());
						}
					}
					finally
					{
						docInfo.deleteThumbnail(pageNumber, resolution);
					}						
				}
				
				boolean documentModified = false;
				
				page = document.getPage(pageNumber);

				if(page == null)
				{
					documentModified = true;
					page = new PageInfo(pageNumber);
					page.setEnabled(hasThumb);
					document.putPage(pageNumber, page);
				}

				// A stored title that differs from the document's page title marks the metadata as
				// changed so it is persisted below.
				if((page.getTitle() == null) || (!(page.getTitle().equals(doc.getPageTitle(pageNumber)))))
				{
					documentModified = true;
					page.setFileName("image/tiff");
				}

				if(documentModified)
				{
					SerializableDocumentMeta cacheInfo = new SerializableDocumentMeta(document);
					docInfo.cacheDocumentInfo(cacheInfo);
				}
			}
			else // normal pages
			{					
				if(forceRepaint)
				{
					boolean hasImage = false;
					
					// The gzip flag is passed to pageNeedsWriting here, while the recheck after a
					// null stream asks without it.
					if(docInfo.pageNeedsWriting(pageNumber, gzipEnabled))
					{
						try
						{
							OutputStream out = docInfo.getPageOutputStream(pageNumber);

							if(out != null)
							{
								try
								{
									if(trace)
										log("Generation of page " + pageNumber + " required for doc " + context.getDocumentId());

									// writePage receives the cache so it can store the page's
									// resources alongside the page image.
									hasImage = doc.writePage(pageNumber, out, docInfo);

									out.flush();
								}
								finally
								{
									StreamUtils.closeQuietly(out);
								}
								
								if(trace)
									log("Generated page " + pageNumber + " of " + context.getDocumentId());
							}
							else if(!docInfo.pageNeedsWriting(pageNumber))
							{
								if(trace)
									log("Page " + pageNumber + " already generated for doc " + context.getDocumentId());
								
								hasImage = true;
							}
							else
							{
								if(trace)
									log("Page " + pageNumber + " is supposed to be generated but it still needs writing for doc " + context.getDocumentId());

								hasImage = false;
							}
						}
						finally
						{
							// finishedWritingPage runs in finally after any write attempt,
							// including when getPageOutputStream returned null or writing threw.
							docInfo.finishedWritingPage(pageNumber);
						}
					}
					else
					{
						hasImage = true;
					}
					
					File f = docInfo.getPageFile(pageNumber, gzipEnabled);
					
					try
					{
						String path = null;
						
						if(f != null)
							path = f.getAbsolutePath();

						if(!hasImage || (path == null))
						{
							log("There was a problem saving page " + pageNumber + " as a new image for doc " + context.getDocumentId());
							throw new SplitterException("There was a problem saving page " + pageNumber + " as a new image for doc " + context.getDocumentId());
						}
					}
					finally
					{
						docInfo.deletePage(pageNumber);
					}						
				}
				
				boolean documentModified = false;
				// Page properties are read from the splitter outside the document lock; only the
				// comparison and update of the shared PageInfo below happen under it.
				boolean enabled          = doc.supportsBookmarks();
				int maxWidth             = doc.getPageWidth(pageNumber);
				int maxHeight            = doc.getPageHeight(pageNumber);
				// The value read here is stored with setPageIndex and later sent by addHeaders as
				// the pixeldepth parameter.
				int bitsPerPixel         = doc.getPageOffset(pageNumber);
				int rotation             = doc.getPageRotation(pageNumber);
				PageImage renderer       = doc.renderPage(pageNumber);
				
				if(renderer == null)
				{
					log("Unable to retrieve image header for page " + pageNumber);
					throw new SplitterException("Unable to retrieve image header for page " + pageNumber);
				}
				
				double scaleX            = renderer.getScaleX();
				double scaleY            = renderer.getScaleY();					
				String title             = doc.getPageTitle(pageNumber);
				
				// Locking the document entry keeps concurrent page requests from racing on its
				// page map; a new PageInfo is put into the map only after all its fields are set.
				synchronized(document)
				{
					boolean newPage          = false;
					
					page = document.getPage(pageNumber);

					if(page == null)
					{
						page = new PageInfo(pageNumber);
						documentModified = true;
						newPage = true;
					}
					
					if(page.isEnabled() != enabled)
					{
						documentModified = true;
						page.setEnabled(enabled);
					}
					
					if(page.getPageIndex() != bitsPerPixel)
					{
						documentModified = true;
						page.setPageIndex(bitsPerPixel);
					}

					if(page.getWidth() != maxWidth)
					{
						documentModified = true;
						page.setWidth(maxWidth);
					}

					if(page.getHeight() != maxHeight)
					{
						documentModified = true;
						page.setHeight(maxHeight);
					}							

					if(page.getScaleX() != scaleX)
					{
						documentModified = true;
						page.setScaleX(scaleX);
					}

					if(page.getScaleY() != scaleY)
					{
						documentModified = true;
						page.setScaleY(scaleY);
					}
					
					if(page.getRotation() != rotation)
					{
						documentModified = true;
						page.setRotation(rotation);
					}
					
					// The page's mime type is compared with the page title from the splitter and
					// replaced through setFileName when they differ.
					if(page.getMimeType() == null || (!(page.getMimeType().equals(title))))
					{
						documentModified = true;
						page.setFileName(title);
					}
					
					if(newPage)
						document.putPage(pageNumber, page);
				}				

				// Metadata is written back to the cache only when some field changed, so repeated
				// requests for an unchanged page do not rewrite it.
				if(documentModified)
				{
					SerializableDocumentMeta cacheInfo = new SerializableDocumentMeta(document);

					if(trace)
						log("Cache Repository document");
					
					docInfo.cacheDocumentInfo(cacheInfo);
				}													
			}
		} 
		catch (IOException e)
		{
			jiLogManager.handleException(logName, e);

			String error =  "******* there was an IO problem saving the page as a new image: " + context.getDocumentId() + " page " + pageNumber;

			log(error);

			throw new SplitterException(error);
		}
		catch(Exception e)
		{
			jiLogManager.handleException(logName, e);

			String error =  "******* there was a problem saving the page as a new image " + context.getDocumentId() + " page " + pageNumber;

			log(error);

			throw new SplitterException(error);
		}

		return page != null;
	}
		
	protected boolean isThumbRequest(RequestContext context)
	{
		if(context instanceof DocumentRequestContext)
		{
			int type = ((DocumentRequestContext)context).getRequestType();

			// Only types 104 and 110 count as thumbnail requests; a context that is not a document
			// request never does.
			return ((type == 104) || (type == 110));
		}
		
		return false;
	}
		
	/**
	 * Copies a repository document into the cache in one of two shapes. For an available
	 * multi-part document it writes an index starting with #v1-filelist into the document stream
	 * and each part into the next part stream, adding one url,contentType line per part; running
	 * out of part streams throws IOException. Otherwise the document body is written directly and
	 * true is returned only when at least one byte was written. finishedWritingDocument always
	 * runs.
	 */
	private boolean cacheRepositoryDocument(DocumentCache docRepository, RepositoryDocument document) throws IOException
	{
		if(document.isAvailable())
		{
			int version = document.getVersion();

			if(jiLogManager.isTrace(36))
				log("Creating an index file");

			PrintWriter list = new PrintWriter(new BufferedOutputStream(docRepository.getDocumentOutputStream()));

			try
			{
				list.println("#v1-filelist");

				CachedDocument.OutputStreamIterator streams = docRepository.iteratePartOutputs();							

				// getVersion gives the number of parts here: a value of 3 writes parts 0, 1 and 2
				// to three successive part streams and adds three lines after the index header.
				for(int i = 0; i < version; i++)
				{
					long startTime        = System.currentTimeMillis();
					long totalPartLength  = 0;
					long totalTotalLength = 0;

					if(!streams.hasNext())
					{
						StreamUtils.closeQuietly(list);
						throw new IOException("Unable to cache part " + i);
					}

					streams.next();	
					
					BufferedOutputStream out = new BufferedOutputStream(streams.getOutputStream());

					try
					{
						RepositoryDocument part = document.getPart(i);

						totalPartLength  = totalPartLength + part.writeTo(out);
						totalTotalLength = totalTotalLength + part.getContentLength();

						list.println(part.getUrl() + "," + part.getContentType());
					}
					finally
					{
						StreamUtils.closeQuietly(out);
						// finishPart runs even when writing a part fails, so the cache is not left
						// with a part marked as open.
						streams.finishPart();
					}					

					if(jiLogManager.isTrace(36))
						log("Time taken to retrieve " + document.getEtag() + " part " + (i + 1) + " (" + totalPartLength + "/" + totalTotalLength + ")from repository: " + (System.currentTimeMillis() - startTime) + "ms");
				}
			}
			finally
			{
				StreamUtils.closeQuietly(list);
				docRepository.finishedWritingDocument();
			}

			return true;
		}
		else
		{
			long startTime    = System.currentTimeMillis();
			long totalLength  = 0;
			long totalTotalLength  = 0;

			BufferedOutputStream out = new BufferedOutputStream(docRepository.getDocumentOutputStream());

			try
			{
				totalLength       = document.writeTo(out);
				totalTotalLength  = document.getContentLength();
			}
			finally
			{
				StreamUtils.closeQuietly(out);
				docRepository.finishedWritingDocument();
			}

			if(jiLogManager.isTrace(36))
				log("Time taken to retrieve " + document.getEtag() + " (" + totalLength + "/" + totalTotalLength + ")from repository: " + (System.currentTimeMillis() - startTime) + "ms");

			if(totalLength > 0)
				return true;
			else
				return false;
		}
	}
	
	/**
	 * Generates a page using the given pool entry, or, when none is passed, acquires one keyed by
	 * document id, cache, thumbnail flag, context, label and relevance and returns it to the pool
	 * afterwards. Returns false when there is no document; an item that is not a SplitPoolEntry
	 * raises a SplitterException.
	 */
	protected boolean generatePageFromPool(DocumentCacheEntry document, SplitPoolEntry pool, DocumentRequestContext context, boolean forceRepaint, int pageNumber) throws SplitterException
	{
		boolean ok = false;

		if(document != null)
		{
			boolean newPool = false;

			try
			{				
				if(pool == null)
				{
					newPool = true;

					PoolItem item = acquirePoolItem(new SplitterKey(context.getDocumentId(), document.getCache(), isThumbRequest(context), context, document.getLabel(), context.getRelevance()));

					if(item instanceof SplitPoolEntry)
						pool = (SplitPoolEntry)item;
				}

				if(pool == null)
					throw new SplitterException("Can't get pool item");

				ok = generatePage(context, document, pageNumber, pool, forceRepaint);
			}
			finally
			{
				if(newPool)
				{
					if(jiLogManager.isTrace(36))
						log("Return item to pool");
	
					returnToPool(pool);				
				}
			}
		}

		return ok;
	}

	/**
	 * Returns true when there is no page information yet or no document or cache to ask; otherwise
	 * the cache decides whether the page file, or for thumbnails the file at the requested size,
	 * still needs writing.
	 */
	protected boolean needsGeneration(DocumentCacheEntry document, PageInfo page, DocumentRequestContext context) throws IOException
	{
		boolean ok = true;

		if(page == null)
		{
			return ok;
		}

		if(document != null)
		{
            DocumentCache cache = document.getCache();

			if(cache != null)
			{
				if(!isThumbRequest(context))
				{
					ok = cache.pageNeedsWriting(context.getPageNumber(), gzipEnabled);
				}
				else
				{
					ok = cache.thumbNeedsWriting(context.getPageNumber(), context.getThumbnailSize());
				}
			}
		}

		return ok;
	}

	/**
	 * Every pooled entry is a BaseStreamer configured with this servlet's thumbnail size and token
	 * parsing timeout.
	 */
	@Override
	protected Poolable createEntryFactory(LicenseSession session, String licenceNumber, String licenceName, Hashtable params)
	{
		return new BaseStreamer(session,
			licenceNumber, licenceName, thumbSize, true, tokenParsingTimeout, params);
	}		
	
	/**
	 * Thumbnails use the page title as content type, falling back to the mime type when the title
	 * is null; normal pages always use the mime type.
	 */
	protected final void sendPage(File file, PageInfo pageMetadata, DocumentCacheEntry document, HttpServletResponse response, DocumentRequestContext context, boolean gzip, boolean compressed) throws SplitterException, IOException
	{
		String contentType = null;
		
		if(isThumbRequest(context))
		{
			contentType = pageMetadata.getTitle();		
			
			if(contentType == null)
	        	contentType = pageMetadata.getMimeType();
		}
		else
		{
        	contentType = pageMetadata.getMimeType();
		}

		sendPage(file, pageMetadata, document, response, context, gzip, compressed, contentType);
	}
	
	/**
	 * Sends an existing page file, gzipping it first when both the servlet flag and the gzip
	 * argument allow; a gzip failure is logged and the uncompressed file is sent. The Accept
	 * header chooses between multipart MIME streaming for streamer-to-streamer calls and the plain
	 * legacy response; a null or missing file throws SplitterException.
	 */
	protected final void sendPage(File page, PageInfo pageMetadata, DocumentCacheEntry document, HttpServletResponse response, DocumentRequestContext context, boolean gzip, boolean compressed, String contentType) throws SplitterException, IOException
	{
		if(page != null)
		{
			if(page.exists()) 
			{
				if(jiLogManager.isTrace(24))
					log("[sendPage] Sending page " + page.getName());
					
				String path = page.getAbsolutePath();

				if(gzipEnabled && gzip)
				{
					if(jiLogManager.isTrace(24))
						log("[sendPage] Zipping file " + page.getName());

					try 
					{
						path = gzipFile(page.getAbsolutePath(), gzip, getLogName());
						page = new File(path);
					} 
					catch (Exception e) 
					{
						jiLogManager.logTraceStackTrace(logName, e);
					}
				}
				
				// Compression is inferred from the final path: page3.dat gzipped becomes
				// page3.dat.gz and counts as zipped, while a failed gzip leaves page3.dat and
				// sends no gzip encoding.
				boolean zipped = path.endsWith(".gz");
				
				if("text/v1-multipart-response".equals(context.getAcceptHeader()) || // old way of identifying Streamer-Streamer communication
				   "text/v1-streamer-multipart-response".equals(context.getAcceptHeader())) // new way of identifying Streamer-Streamer communication
				{
					InputStream fis = new FileInputStream(page);
					
					try
					{
						sendPageMime(fis, page.length(), pageMetadata, document, context, zipped, compressed, contentType);
					}
					finally
					{
						fis.close();
					}
				}				
				else // legacy Streamer support
				{
					sendPageLegacy(page, pageMetadata, document, response, context, zipped, compressed, contentType);
				}
			} 
			else 
			{
				if(jiLogManager.isTrace(24))
					log("[sendPage] Couldn't send page " + page.getName() + " - doesn't exist");
					
				if(jiLogManager.isTrace(36))
					log("[sendPage] Couldn't find " + page.getAbsolutePath() + " to send to client");
					
				throw new SplitterException("unable to send page");
			}
		} 
		else 
		{
			if(jiLogManager.isTrace(24))
				log("[sendPage] Couldn't send page (null)");
				
			throw new SplitterException("unable to send page");
		}
	}
	
	/**
	 * Writes the response headers and a processing message, builds multipart headers through
	 * addHeaders plus an attachment Content-Disposition carrying the document path and byte count,
	 * then hands the stream to sendMimeData; a null stream throws SplitterException.
	 */
	private final void sendPageMime(InputStream is, long contentLength, PageInfo pageMetadata, DocumentCacheEntry document, DocumentRequestContext context, boolean gzip, boolean compressed, String contentType) throws SplitterException, IOException
	{
		if(is != null)
		{
			if(jiLogManager.isTrace(24))
				log("[sendPageMime] Sending page " + context.getPageNumber());
			
           	Response responseWriter = context.getResponseWriter();
           	
           	responseWriter.writeHeaders();
           	responseWriter.sendMessage(12, 999, "Processing document");
						
			final MultipartHeaders m = new DefaultMultipartHeaders(this);

			// The multipart flag makes addHeaders use Content-Transfer-Encoding and leave out
			// Content-Length, since the part carries its size in Content-Disposition.
			addHeaders(pageMetadata, document, new HeaderSink()
			{
				public void addHeader(String name, String value)
				{
					MultipartUtils.addHeader(m, name, value);
				}
			}, context, gzip, contentLength, true, !compressed, contentType);

			HeaderField contentDispositionPart = new ParameterHeaderField("Content-Disposition", "attachment");
			m.addField(contentDispositionPart);

			contentDispositionPart.setParameter("filename", document.getPath());
			contentDispositionPart.setParameter("size", Long.toString(contentLength));							

			if(jiLogManager.isTrace(36) || jiLogManager.isTrace(24))
				log("[sendPageMime] headers:" + m.toString());											
			
			// context.isCached() decides whether the page count is streamed after the part, which
			// can keep the response open up to the count loop's limit.
			sendMimeData(m, is, responseWriter, document, context.isCached());
			
			try 
			{
				is.close();
			} 
			catch (Exception e) 
			{
				jiLogManager.handleException(logName, e);
			}
		} 
		else 
		{
			if(jiLogManager.isTrace(24))
				log("[sendPageMime] Couldn't send page (null)");
				
			throw new SplitterException("[sendPageMime] Unable to send page");
		}
	}
	
	/**
	 * Writes the part and a send-complete message, then either streams page count progress or
	 * sends the completion message directly; finish is called on both paths.
	 */
	private void sendMimeData(MultipartHeaders m, InputStream is, Response responseWriter, DocumentCacheEntry document, boolean waitForPageCount) throws IOException 
	{
		boolean trace = jiLogManager.isTrace(36);
		
		responseWriter.writePart(m, is);		

		responseWriter.sendMessage(12, 999, "Document send complete");

		if (trace)
			jiLogManager.logText(logName, "[sendMimeData] Document send complete on: " + document.getPath());
		
		if (waitForPageCount) 
		{
			sendPageCount(responseWriter, document);
		}
		else 
		{	
			if (trace)
				log("[sendMimeData] Page count not requested");
			
			responseWriter.sendMessage(10, 200, "Completion");
		}
		
		responseWriter.finish();
	}
	
	/**
	 * Polls every 50 ms until the document's page count is complete. When more than 500 ms have
	 * passed and the count has changed, it sends the new count as message -104 and persists the
	 * document; if 20 seconds pass with no change it gives up. Ending complete sends the final
	 * count as -105 and status 200, ending incomplete sends -1 and status -100.
	 */
	private void sendPageCount(Response responseWriter, DocumentCacheEntry document) throws IOException 
	{
		boolean trace = jiLogManager.isTrace(36);

		if (!document.isPrinted()) 
		{
			if (jiLogManager.isTrace(36))
				jiLogManager.logText(logName, "[sendMimeData] Page counting in progress on: " + document.getPath());

			int numPages          = document.getPageCount();
			long start            = System.currentTimeMillis();
			long time             = 0;

			while (!document.isPrinted()) 
			{
				time = System.currentTimeMillis() - start;

				// time is reset only when the count changes, so with a count stuck at 5 the
				// elapsed time grows past 20000 ms and the loop breaks.
				if ((time > 500) && (numPages != document.getPageCount())) 
				{
					time     = 0;
					start    = System.currentTimeMillis();
					numPages = document.getPageCount();

					if (trace)
						jiLogManager.logText(logName, "numpages at pagecount check: " + numPages);

					responseWriter.sendMessage(13, -104, Integer.toString(numPages));

					if(trace)
						log("[sendMimeData] Cache Repository document following page update");

					document.persist();
				} 
				else 
				{
					// if its not time to update the page counter check the file and io streams again
					try 
					{
						Thread.sleep(50);
					} 
					catch (InterruptedException e) { }
				}

				if(time > 20000)
				{
					if (trace)
						jiLogManager.logText(logName, "[sendMimeData] Page fetch not occured in last 20 seconds; aborting streaming of " + document.getPath());

					break;
				}
			}

			// Any changes not yet persisted during the loop are written once after it.
			if (document.isDirty()) 
			{
				document.persist();
			}

			if (document.isPrinted()) 
			{
				if (trace)
					log("[sendMimeData] Page count complete on: " + document.getPath() + ", page count: " + document.getPageCount());
				
				responseWriter.sendMessage(13, -105, Integer.toString(document.getPageCount()));

				responseWriter.sendMessage(10, 200, "Completion");
			} 
			else 
			{
				if (trace)
					log("[sendMimeData] *** Page count failed on: " + document.getPath() + " ***");
				
				responseWriter.sendMessage(13, -105, Integer.toString(-1));

				responseWriter.sendMessage(10, -100, "page count incomplete");
			}
		} 
		else 
		{
			if (trace)
				log("[sendMimeData] Page count already completed");
			
			responseWriter.sendMessage(10, 200, "Completion");
		}
	}
	
	/**
	 * Sets headers straight on the servlet response, with Content-Encoding and Content-Length
	 * because the multipart flag is false, then streams the file.
	 */
	private final void sendPageLegacy(File page, PageInfo pageMetadata, DocumentCacheEntry document, HttpServletResponse response, DocumentRequestContext context, boolean gzip, boolean compressed, String contentType) throws SplitterException, IOException
	{					
		if(jiLogManager.isTrace(24))
			log("[sendPageLegacy] Sending page " + page.getName());
			
		addHeaders(pageMetadata, document, new HeaderSink()
		{
			public void addHeader(String name, String value)
			{
				response.setHeader(name, value);
			}
		}, context, gzip, page.length(), false, !compressed, contentType);

		sendFile(page, response, compressed);
	}
	
	/**
	 * Builds an encoding list with appendParam, v1enc when v1Encoded and gzip when gzip, so both
	 * give v1enc,gzip, and sends it as Content-Encoding or, for multipart,
	 * Content-Transfer-Encoding. Custom values are numbered X-Custom-Param headers starting at 1;
	 * the first is always mimeStreaming, and the rest are sent only when the document has pages,
	 * each taking the next number so there are no gaps.
	 */
	private void addHeaders(PageInfo pageMetadata, DocumentCacheEntry document, HeaderSink response, DocumentRequestContext context, boolean gzip, long docLength, boolean multipart, boolean v1Encoded, String contentType) 
	{
		boolean trace = jiLogManager.isTrace(36);
		String encoding = "";
		
		if(v1Encoded)
		{
			encoding = appendParam(encoding, "v1enc");
		}
		
		if(gzip)
			encoding = appendParam(encoding, "gzip");
		
		if(encoding != null && encoding.length() > 0)
		{						
			if(!multipart)
				response.addHeader("Content-Encoding", encoding);
			else
				response.addHeader("Content-Transfer-Encoding", encoding);
		}

		if(contentType != null)
			response.addHeader("Content-Type", contentType);
		else
			response.addHeader("Content-Type", "application/octet-stream");

		if(!multipart)
			response.addHeader("Content-Length", String.valueOf(docLength));

		int parameterCount = 1;
		
		response.addHeader("X-Custom-Param" + parameterCount, "mimeStreaming=" + mimeStreamingEnabled);
		
		parameterCount++;
		
		// For 10 printed pages, page 2, no flags, pixel depth 24 and bulk resources on, the
		// headers run Param2 pageCountComplete=true, Param3 pageCount=10, Param4 page=2, Param5
		// pixeldepth=24, Param6 bulkresourcerequest=true, followed by any optional values below.
		int numPages = document.getPageCount();
		
		if(numPages > 0)
		{
			if(trace)
				log("[addHeaders] Page count " + (document.isPrinted() ? "complete" : "in progress"));

			response.addHeader("X-Custom-Param" + parameterCount, "pageCountComplete=" + (document.isPrinted() ? "true" : "false"));

			parameterCount++;

			if(trace)
				log("[addHeaders] Current page count: " + numPages);
	
			response.addHeader("X-Custom-Param" + parameterCount, "pageCount=" + numPages);

			parameterCount++;
	
			response.addHeader("X-Custom-Param" + parameterCount, "page=" + context.getPageNumber());
			
			parameterCount++;
			
			// Flag bit 4 in the request flags adds separateThumbs=yes.
			if(PageServlet.hasFlags(false, context.getFlags(), 4)) 
			{
				response.addHeader("X-Custom-Param" + parameterCount, "separateThumbs=yes");
				parameterCount++;
			}
			
			// A page index of -1 means the pixel depth is unknown, so the parameter is left out.
			if((pageMetadata != null) && (pageMetadata.getPageIndex() != -1))
			{
				response.addHeader("X-Custom-Param" + parameterCount, "pixeldepth=" + pageMetadata.getPageIndex());
				parameterCount++;
			}
			else if (trace && (!(isThumbRequest(context))))
			{
				log("[addHeaders] Not sending page pixel depth, because we don't appear to have it for this page");
			}

			if(bulkResourcesEnabled)
			{
				response.addHeader("X-Custom-Param" + parameterCount, "bulkresourcerequest=true");
				parameterCount++;
			}
			
			// Each remaining parameter is added only when its document getter gives a positive
			// value, true or a non-null string.
			if(document.getLastModified() > 0)
			{
				response.addHeader("X-Custom-Param" + parameterCount, "sourcelength=" + document.getLastModified());
				parameterCount++;
			}
			
			if(document.isReadOnly())
			{
				response.addHeader("X-Custom-Param" + parameterCount, "searchable=true");
				parameterCount++;
				
			}

			String url = document.getUrl();
			
			if(url != null)
			{
				response.addHeader("X-Custom-Param" + parameterCount, "originalMimeType=" + url);
				parameterCount++;
			}
			
			String name = document.getName();
			
			if(name != null)
			{
				response.addHeader("X-Custom-Param" + parameterCount, "originalFilter=" + name);
				parameterCount++;
			}
			
			String description = document.getDescription();
			
			if(description != null)
			{
				response.addHeader("X-Custom-Param" + parameterCount, "originalModule=" + description);
				parameterCount++;
			}
			
			String source = document.getSource();
			
			if(source != null)
			{
				response.addHeader("X-Custom-Param" + parameterCount, "originalFormat=" + source);
				parameterCount++;
			}

		}
		else if(trace)
		{
			log("[addHeaders] Number of pages = 0");
		}
	}
	
	/**
	 * Sends a page resource from the normal resource store.
	 */
	protected final void sendPageResource(HttpServletResponse response, DocumentRequestContext context) throws SplitterException, IOException
	{
		sendResource(false, response, context);
	}
	
	/**
	 * Sends a resource from the static store used for thumbnails.
	 */
	protected final void sendThumbResource(HttpServletResponse response, DocumentRequestContext context) throws SplitterException, IOException
	{
		sendResource(true, response, context);
	}

	/**
	 * The result format holds one resource URL per line; each gets a boundary, and lines with an
	 * unparsable URL are skipped after their boundary is written. A resource is found from the
	 * first resource= or sresource= query token, generated if needed, gzipped unless its id starts
	 * with image or fontfile, and written with Content-Encoding, Content-Length and
	 * Content-Location headers; releaseResource then deletes it. A missing resource throws and
	 * ends the response before the closing boundary.
	 */
	protected final void sendMultipartResources(HttpServletRequest request, HttpServletResponse response, DocumentRequestContext context) throws SplitterException, IOException
	{
		String fileIdentifiers = context.getResultFormat();

		BufferedReader resources = new BufferedReader(new StringReader(fileIdentifiers));

        // The boundary mixes four random numbers from 0 to 9999: 12, 345, 6789 and 0 give
        // XcViwKl-12-isiad-345-6789-0.
        int num1 = (int)(Math.random() * 10000);
        int num2 = (int)(Math.random() * 10000);
        int num3 = (int)(Math.random() * 10000);
        int num4 = (int)(Math.random() * 10000);
		String separator = "XcViwKl-" + num1 + "-isiad-" + num2 + "-" + num3 + "-" + num4;
		response.setHeader("Content-Type", "multipart/related; boundary=" + separator);

		// Need to get the output stream so we can add multiple parts
		OutputStream responsePrinter = response.getOutputStream();
		// The document is prepared once and shared by every resource in the list.
		DocumentCacheEntry document = prepareDocument(context);
		
		for(String resourceUrl = resources.readLine(); resourceUrl != null; resourceUrl = resources.readLine())
		{
			responsePrinter.write(CRLF_BYTES);
			responsePrinter.write(("--" + separator).getBytes());
			responsePrinter.write(CRLF_BYTES);

			String address = resourceUrl;
			URL url        = null; 

			try
			{
				url = new URL(address);
			}
			catch(MalformedURLException e)
			{
				continue;
			}

			boolean isLocal = true;

			if(isLocal)
			{							
				// The query is split on &: id=7&sresource=font1 gives resource id font1 from the
				// static store, and scanning stops at the first match.
				String documentId = url.getQuery();

				StringTokenizer params = new StringTokenizer(documentId, "&");

				boolean thumb          = false;
				String resourceId      = null;

				while(params.hasMoreTokens())
				{
					String token = params.nextToken();

					if(token != null && token.length() > 0)
					{
						int index = token.indexOf("=");

						// A token needs a non-empty name and value, so resource= and =x are both
						// skipped.
						if(index > 0 && index < token.length() - 1)
						{
							String name  = token.substring(0, index);
							String value = token.substring(index + 1, token.length());

							if(name != null)
							{
								if(name.equalsIgnoreCase("resource"))
								{
									resourceId = value;
									thumb      = false;
									break;
								}
								else if(name.equalsIgnoreCase("sresource"))
								{
									resourceId = value;
									thumb      = true;
									break;
								}
							}
						}	
					}
				}

				File resource = getResourceFile(document, context, resourceId, thumb);

				if(resource != null)
				{									
					try
					{									
						if(resource.exists())
						{									
							File actualFile = resource;
							String encoding = "";

							encoding        = appendParam(encoding, "v1enc");

							// Don't gzip images, it don't do no good
							if(this.gzipEnabled && !(resourceId.startsWith("image")) && !(resourceId.startsWith("fontfile"))) 
							{
								File compressed = actualFile;

								try 
								{
									String path = gzipFile(actualFile.getAbsolutePath(), false, getLogName());
									actualFile  = new File(path);
									encoding    = appendParam(encoding, "gzip");
								} 
								catch (Exception e) 
								{
									actualFile = compressed;									
								}
							}

							if(encoding != null && encoding.length() > 0)
							{						
								responsePrinter.write(("Content-Encoding:" + encoding).getBytes());
								responsePrinter.write(CRLF_BYTES);
							}

							responsePrinter.write(("Content-Length:" + String.valueOf(actualFile.length())).getBytes());
							responsePrinter.write(CRLF_BYTES);
							responsePrinter.write(("Content-Location: " + resourceUrl).getBytes());
							responsePrinter.write(CRLF_BYTES);
							responsePrinter.write(CRLF_BYTES);

							// Some containers report a buffer size of 0, so 2048 bytes is used as
							// the copy buffer instead.
							int BUFFER_SIZE  = response.getBufferSize();

							if(BUFFER_SIZE == 0)
								BUFFER_SIZE = 2048;

							copyFileToStream(actualFile, responsePrinter, BUFFER_SIZE);			
						}
						else
						{
							throw new SplitterException("Problem generating page resource");
						}
					}
					finally
					{
						releaseResource(document, context, resourceId, thumb);
					}					
				}
				else
				{
					throw new FileNotFoundException("can't find document resource");
				}
			}
			else
			{
				long total = 0;
				InputStream inputStream = null;

				try 
				{
					URLConnection urlConnection = url.openConnection();
					Map headers = urlConnection.getHeaderFields();

					if (headers != null) 
					{
						Iterator headerKeys = headers.keySet().iterator();

						for (String name = ""; headerKeys.hasNext();) 
						{
							name = (String) headerKeys.next();
							String value = urlConnection.getHeaderField(name);

							boolean exclude = false;

							if (name != null && value != null) 
							{
								if (name.equalsIgnoreCase("Date"))
									exclude = true;
								else if (name.equalsIgnoreCase("Server"))
									exclude = true;

								if (!exclude) 
								{
									responsePrinter.write((name + ": " + value).getBytes());
									responsePrinter.write(CRLF_BYTES);
								}
							}
						}
					}

					responsePrinter.write(("Content-name: " + resourceUrl).getBytes());
					responsePrinter.write(CRLF_BYTES);
					responsePrinter.write(CRLF_BYTES);

					inputStream = urlConnection.getInputStream();
					int length = urlConnection.getContentLength();

					byte[] bytes = null;

					if (length > 0) 
					{
						bytes = new byte[Math.min(length, response.getBufferSize())];
						int bytesRead = 0;	

						for (; bytesRead > -1;) 
						{
							bytesRead = inputStream.read(bytes, 0, bytes.length);

							if (bytesRead > -1) 
							{
								responsePrinter.write(bytes, 0, bytesRead);
								total += bytesRead;
							}
						}														
					}
				} 
				finally 
				{
					if(inputStream != null)
                    {
						inputStream.close();
                    }
				}
			}					
		}

		responsePrinter.write(CRLF_BYTES);
		responsePrinter.write(("--" + separator + "--").getBytes());
		responsePrinter.write(CRLF_BYTES);
		responsePrinter.flush();
	}
	
	/**
	 * The result format names the resource. The file is fetched or generated, gzipped under the
	 * same image and fontfile rule as multipart resources, sent with Content-Encoding (at least
	 * v1enc) and the length of the file actually sent, and deleted from the cache in finally
	 * whether or not sending succeeded.
	 */
	public final void sendResource(boolean thumb, HttpServletResponse response, DocumentRequestContext context) throws SplitterException, FileNotFoundException, IOException
	{
		String resultFormat    = context.getResultFormat();

		if(resultFormat == null)
			throw new SplitterException("Invalid resource specified");

		DocumentCacheEntry document = prepareDocument(context);
		File resource = getResourceFile(document, context, resultFormat, thumb);

		if(resource != null)
		{									
			try
			{									
				if(resource.exists())
				{									
					File actualFile = resource;
					String encoding = "";

					encoding        = appendParam(encoding, "v1enc");

					// Don't gzip images, it don't do no good
					if(this.gzipEnabled && !(resultFormat.startsWith("image")) && !(resultFormat.startsWith("fontfile"))) 
					{
						File compressed = actualFile;

						try 
						{
							String path = gzipFile(actualFile.getAbsolutePath(), false, getLogName());
							actualFile  = new File(path);
							encoding    = appendParam(encoding, "gzip");
						} 
						catch (Exception e) 
						{
							actualFile = compressed;									
						}
					}

					if(encoding != null && encoding.length() > 0)
						response.setHeader("Content-Encoding", encoding);

					response.setHeader("Content-Length", String.valueOf(actualFile.length()));

					sendFile(actualFile, response, false);
				}
				else
				{
					throw new SplitterException("Problem generating page resource");
				}
			}
			finally
			{
				releaseResource(document, context, resultFormat, thumb);
			}
		}
		else
		{
			throw new FileNotFoundException("can't find document resource");
		}
	}
	
    /**
     * Retrieves the document from the repository if it is not cached yet, or if the
     * repository reports it as modified, and analyses it to fill in its cached information.
     */
	boolean generateDocument(DocumentCacheEntry document, RequestContext context) throws SplitterException, IOException
	{
		// Returns true only when repository data was fetched during this call, which
		// prepareDocument treats as proof of access.
		boolean retrieved          = false;
		boolean detailedLogging    = (jiLogManager.isTrace(24) || jiLogManager.isTrace(39));
		boolean extraLogging       = jiLogManager.isTrace(36);
		PoolItem pool              = null;
		String documentId          = context.getDocumentId();
		
		if((documentId == null) || (document == null))
			throw new SplitterException("Unable to generate page as parent document specified incorrectly");
		
		long startTime = System.currentTimeMillis();

		SerializableDocumentMeta cacheInfo = null;
		DocumentRepository manager = null;
		RepositoryDocument data = null;
			
		// The steps below run only when a per-document cache could be opened; otherwise nothing is
		// fetched and false is returned.
		DocumentCache docInfo = getDocumentCache(context);

		if(docInfo != null)
		{
			try
			{					
				manager = repositoryResourceFactory.getRepositoryDocumentManager();
	
				cacheInfo = docInfo.getDocumentInfo();

				// No cached metadata means the document was never stored, so it is fetched
				// unconditionally.
				if(cacheInfo == null) // we don't have this one in the cache yet 
				{	
					data = manager.getDocument(context);

					if(data != null)
					{
						cacheInfo = new SerializableDocumentMeta(data);
						
						retrieved = true;
					}
				}
				else if (!manager.isShared()) // we have this one in the cache
				{
					// setSize stores the time of this repository check, which prepareDocument
					// compares with modifiedDocumentCheckTime.
					document.setSize(System.currentTimeMillis());

					if(manager.isModifiedSince(cacheInfo.getData(), context))
					{
						// A modified document's old cache is scheduled for deletion once idle
						// before the new copy is fetched.
						docInfo.deleteWhenIdle();		

						data = manager.getDocument(context);

						if(data != null)
						{
							cacheInfo = new SerializableDocumentMeta(data);
							retrieved = true;
						}
					}
				}

				if(retrieved && (data != null))
				{
					cacheRepositoryDocument(docInfo, data);

					if(cacheInfo != null)
					{
						// A timestamp of -1 is replaced with the repository's content length, and
						// a missing title with its content type.
						if(cacheInfo.getTimestamp() == -1L)
							cacheInfo.setTimestamp(data.getContentLength());

						if(cacheInfo.getTitle() == null)
							cacheInfo.setTitle(data.getContentType());
							
						// The file path is taken from the repository title only when a mime type
						// is already present.
						if(!StringUtil.isEmptyString(cacheInfo.getMimeType()))
							cacheInfo.setFilePath(data.getTitle());
					}
				}
			}
			catch(Exception e)
			{
				if(jiLogManager.isTrace(36))
				{
					jiLogManager.handleException(getLogName(), e);
				}
				
				throw new SplitterException("Unable to generate page due to repository access error.");
			}
			finally
			{
				// Repository data is released in finally whether or not caching succeeded.
				if(manager != null && data != null)
				{
					manager.release(data, context);
				}
			}				

			// Analysis runs for freshly fetched documents and for every secure document, even when
			// nothing was fetched.
			if((retrieved && (cacheInfo != null)) || document.isSecure())
			{				
				// acquireDocumentFile is paired with releaseDocument in the finally block below.
				docInfo.acquireDocumentFile();

				try 
				{
					pool = acquirePoolItem(new SplitterKey(documentId, docInfo, isThumbRequest(context), context, (data != null) ? data.getContentType() : document.getLabel(), context.getRelevance()));

					if(pool != null)
					{
						try 
						{							
							if(pool instanceof SplitPoolEntry) 
							{								
								// Secure documents are acquired with decryption turned on.
								boolean decrypt = document.isSecure();		
								SplittableDocument docPool = ((SplitPoolEntry)pool).acquire(document, decrypt);
								
								long timeTaken = System.currentTimeMillis() - startTime;
								
								if(detailedLogging)
									log("Time taken to open file: " + timeTaken + "ms");
									
								if (docPool != null) 
								{	
									docPool.setListener(document);
									cacheInfo.setStale(docPool.isAllowed());

									// A page count not yet complete marks the document entry
									// inactive.
									if (!cacheInfo.isPrinted()) // page count not calculated yet
									{
										document.setActive(false);
									}
									
									cacheInfo.setConverted(docPool.supportsBookmarks());
									cacheInfo.setHidden(docPool.supportsText());

									// First-page details come from the splitter when it is ready,
									// else from the values the document entry already holds.
									if(docPool.isReady())
									{
										cacheInfo.setSourceName(docPool.getPageTitle(1)); 
										cacheInfo.setContentType(docPool.getPageLabel(1)); 
										cacheInfo.setLanguage(docPool.getPageSize(1));
										cacheInfo.setChecksum(docPool.getPageText(1));
									}
									else
									{
										cacheInfo.setSourceName(document.getUrl()); 
										cacheInfo.setContentType(document.getName()); 
										cacheInfo.setLanguage(document.getDescription());
										cacheInfo.setChecksum(document.getDescription());
									}
									
									timeTaken = System.currentTimeMillis();
									
									if(extraLogging || detailedLogging)
										log("Retrieving page count");
										
									int numPages = docPool.getPageCount();

									if(numPages > 0) 
									{
										String title = docPool.getPageTitle(1);
										
										// Documents are marked complete when MIME streaming is on,
										// or when the first page title contains tif or pdf: with
										// streaming off, image/tiff is complete and text/plain is
										// not.
										boolean sendcomplete = this.mimeStreamingEnabled || 
																(title.indexOf("tif") > -1) ||
																(title.indexOf("pdf") > -1); 
										
										if (sendcomplete) 
										{
											cacheInfo.setComplete(true);
										} 
										else 
											cacheInfo.setComplete(false);
										
										cacheInfo.setPageCount(numPages);

										timeTaken = System.currentTimeMillis() - timeTaken;

										if (detailedLogging)
											log("Time taken to obtain page count: " + timeTaken + "ms");

										// Whole-document requests, type 100, also take the first
										// page's title as the document title.
										if (context.getRequestType() == 100)
											cacheInfo.setTitle(docPool.getPageTitle(1));
									}
								}
								else 
								{
									cacheInfo.setComplete(false);
									cacheInfo.setConverted(false);
								}
							}
							else 
							{
								cacheInfo.setComplete(false);
								cacheInfo.setConverted(false);
							}
						} 
						catch (PageSplitException e) 
						{
							if(extraLogging)
								logRequest(context, e.getMessage());

							cacheInfo.setComplete(false);
							cacheInfo.setConverted(false);
						}
						catch(StreamException e)
						{
							if(extraLogging)
								logRequest(context, "requested document " + context.getDocumentId() + " can't analyze, due to file format exception: " + e.getMessage());
							
							cacheInfo.setComplete(false);
							cacheInfo.setConverted(false);							
						}
						catch (Exception e) 
						{
							cacheInfo = null;

							if (jiLogManager.isTrace(5))
								jiLogManager.logTraceStackTrace(logName, e);
							
							throw new SplitterException(e.getMessage());
						}
					}
					
					// Reached after analysis even when no pool item was available.
					if(fullPdfOptimization)
						document.setLocked(true);
				}
				catch(SplitterException ex)
				{
					throw ex;
				}
				catch(Exception e)
				{
					cacheInfo = null;

					throw new SplitterException(e.getMessage());
				}
				finally
				{
					// Whatever metadata survives is persisted before the document file is released
					// and the pool item returned.
					if (cacheInfo != null)
					{
						if(extraLogging || detailedLogging)
							log("Cache Repository document");

						docInfo.cacheDocumentInfo(cacheInfo);
					}

					docInfo.releaseDocument();

					if(pool != null)
					{
						if(extraLogging || detailedLogging)
							log("Return item to pool");

						returnToPool(pool);
					}
				}
			} 
			else if(retrieved && (cacheInfo == null))
			{
				throw new SplitterException("Unable to generate page due to no repository document information available");
			}
			
			// Without metadata the entry keeps its previous state, and prepareDocument then sees
			// whether it is still pending.
			if(cacheInfo != null)
				document.copyFrom(docInfo, cacheInfo);
		}

		return retrieved;
	}
	
	/**
	 * Central entry for every request that needs a document. Under the entry's lock it fetches a
	 * pending document, or, when the check interval has passed and the repository reports a
	 * change, cancels it and rebuilds a fresh entry; a writable or missing cache is also rebuilt.
	 * It then grants access from a fresh cached auth result, from a fetch made in this call, or
	 * from repository.isReady, caches the outcome when enabled, and throws AccessControlException
	 * on refusal. A document still pending afterwards is removed and null returned; with no
	 * repository, null is returned.
	 */
	protected DocumentCacheEntry prepareDocument(RequestContext context) throws SplitterException, IOException
	{
	    boolean trace                        = jiLogManager.isTrace(36);
		DocumentCacheEntry documentMetadata = getDocument(context, true);
		DocumentRepository repository       = repositoryResourceFactory.getRepositoryDocumentManager();
		
		if(repository != null)
		{			
			if(documentMetadata == null)
				throw new SplitterException("inconsistent state");

			boolean attemptedRetrieve = false;

            synchronized (documentMetadata)
            {
                if (documentMetadata.isPending())
                {                    
                    // The check time is recorded after the first fetch so the interval counts from
                    // this access.
                    attemptedRetrieve = generateDocument(documentMetadata, context);
                    // record the last successful repository access time to store freshness
                    documentMetadata.setSize(System.currentTimeMillis());
                }
                else
                {
                    // to control the number of repository access and the number
                    // of times the local store is accessed

                    boolean retrieve;

                    if(modifiedDocumentCheckTime > -1)
                    {
                        // With a 120000 ms interval, a document last checked 100000 ms ago is not
                        // checked, one checked 130000 ms ago is stamped and checked.
                        if(System.currentTimeMillis() - documentMetadata.getSize() > modifiedDocumentCheckTime)
                        {
                            // record the last successful repository access time to store
                            // freshness
                            documentMetadata.setSize(System.currentTimeMillis());
                            retrieve = true;
                        }
                        else
                        {
                            retrieve = false;
                        }
                    }
                    else
                    {
                        retrieve = false;
                    }

                    // only retrieve if the check interval has passed and the
                    // repository has been modified since the last time we checked it
                    if(retrieve && repository.isModifiedSince(documentMetadata.getData(), context))
                    {
                        if(repository.isModifiedSince(documentMetadata.getData(), context))
                        {
                            DocumentCache docCache = documentMetadata.getCache();

                            // cancelDocument stops pool work for this document and removes its
                            // registry entry, so the entry fetched next is a fresh one, locked on
                            // its own.
                            cancelDocument(context);

                            if(docCache != null)
                                docCache.deleteWhenIdle();

                            documentMetadata = getDocument(context, true);

                            synchronized(documentMetadata)
                            {
                                attemptedRetrieve = generateDocument(documentMetadata, context);
                            }
                        }
                    }
                    else
                    {
                        DocumentCache docCache = documentMetadata.getCache();

                        // A cache whose document is still writable is discarded and the document
                        // fetched again.
                        if(docCache != null)
                        {
                            if(docCache.isDocumentWritable())
                            {
                                cancelDocument(context);
                                if(docCache != null)
                                    docCache.deleteWhenIdle();
                                documentMetadata = getDocument(context, true);

                                synchronized (documentMetadata)
                                {
                                    attemptedRetrieve = generateDocument(documentMetadata, context);
                                }
                            }
                        }
                        else
                        {
                            documentMetadata = getDocument(context, true);

                            synchronized (documentMetadata)
                            {
                                attemptedRetrieve = generateDocument(documentMetadata, context);
                            }
                        }
                    }
                }
            }            		   

			// documentMetadata may now be a different entry from the one locked above, so it is
			// locked again before the access check.
			synchronized (documentMetadata)
			{
				if(!documentMetadata.isPending()) 
				{
					boolean ok = false;					

					if(trace)
						logRequest(context, "requested document " + context.getDocumentId());
					
					AuthResult auth = getAuthResult(context);
					boolean cached = false;
						
					if(auth != null)
					{
						if(trace)
							logRequest(context, "already has an authentication result");
							
						// A cached result counts only while younger than the timeout: with 60000
						// ms, a result from 45 s ago is used and one from 70 s ago is asked again.
						if (System.currentTimeMillis() - auth.timestamp < sessionAuthTimeout) 
						{
							synchronized (auth) 
							{
								cached = true;
								if(auth.authenticated)
								{	
									if(trace)
   										 logRequest(context, "is authenticated from auth cache");
									
									ok     = true;
								}
								else
								{
									if(trace)
   										 logRequest(context, "is not authenticated from auth cache");
									
									ok     = false;
								}
							}
						}
						else if(trace)
						{
							logRequest(context, "authentication result timed out");
						}
					}
					else if(trace)
					{
						logRequest(context, "has not yet been authenticated for this document");
					}
					
					if(!cached)
					{
						// A fetch made during this call counts as authorised without asking the
						// repository again.
						if(attemptedRetrieve)
						{
							if(trace)
								logRequest(context, "is authenticated due to repository fetch");
							ok = true;
						}
						else
						{
							ok = repository.isReady(context);
							
							if(ok)
							{
								if(trace)
									logRequest(context, "is authenticated from repository");
							}
							else
							{
								if(trace)
									logRequest(context, "is NOT authenticated from repository");								
							}
						}
						
						// When caching the result fails, access is refused with
						// AccessControlException even if the repository allowed it.
						if(sessionAuthTimeout > -1)
						{
							try
							{
								cacheAuthResult(context, ok);
							}
							catch(Exception ex)
							{
								logRequest(context, "Unable to cache authentication result");
								
								if(ok)
									logRequest(context, "The Streamer was able to authenticate this user with the repository but has denied access due to the value of the sessionCookieList parameter");
								
								throw new AccessControlException(ex.getMessage());
							}
						}
						else if(trace) 
						{
							logRequest(context, "Session authentication caching disabled, not caching result");
						}
					}

					if (ok) 
					{
						// Successful access touches the document so the cache treats it as
						// recently used.
						documentMetadata.getCache().touchDocument();

						return documentMetadata;
					} 
					else
						throw new AccessControlException("Access denied");
				}

				// A document still pending after fetching is dropped from the registry so the next
				// request starts again.
				removeDocumentEntry(context);

				return null;
			}
		}
		else 
			return null;
	}
	
	/**
	 * Looks up the document id's set of results and returns the one whose key equals the
	 * repository ETag for this request; returns null when auth caching is off, when there is no
	 * ETag or when nothing matches.
	 */
	private AuthResult getAuthResult(RequestContext context)
	{
		if (authExpiryThread == null)
			return null;

		synchronized (authCache)
		{
			Object res = authCache.get(context.getDocumentId());

			if (res != null && res != null && res instanceof Set)
			{
				String etag = repositoryManager.getETag(context);

				if (etag != null)
				{
					Iterator iter = ((Set) res).iterator();

					AuthResult ares = null;
					Object o = null;

					while (iter.hasNext())
					{
						o = iter.next();

						if (o instanceof AuthResult)
						{
							ares = (AuthResult) o;

							if (etag.equals(ares.key))
								return ares;
						}
					}
				}
			}

			return null;
		}
	}
	
	/**
	 * Updates and refreshes the matching result under its own lock, or stores a new result in a
	 * new set for the document id, replacing any set already held for that id. Does nothing when
	 * auth caching is off.
	 */
	private void cacheAuthResult(RequestContext context, boolean ok) 
	{
		if(authExpiryThread == null)
			return;

		synchronized (authCache) 
		{
			AuthResult auth = getAuthResult(context);

			if (auth != null) 
			{
				synchronized (auth) 
				{
					auth.authenticated = ok;
					auth.refresh();
				}
			} 
			else if(repositoryManager != null)
			{
				String etag = repositoryManager.getETag(context);
	
				if (etag != null)
				{
					auth = new AuthResult(etag, ok);
					Set en = new HashSet();
					en.add(auth);
					authCache.put(context.getDocumentId(), en);
				}
			}
		}
	}
	
	/**
	 * Prefixes the message with the client address and session id; any failure while logging is
	 * ignored so logging never breaks a request.
	 */
	private void logRequest(RequestContext request, String message) 
	{
		try 
		{
			log(request.getRemoteAddress() + ":" + request.getSessionId() + " " + message);
		}
		catch (Exception e) { }
	}

	private void removeDocumentEntry(RequestContext context)
	{
		if(jiLogManager.isTrace(36))
			log("Removing document registry entry for " + context.getDocumentId());

		// Removes the registry entry only; the cache files themselves are handled elsewhere.
		documentCache.removeDocument(context.getDocumentId());
	}
	
	/**
	 * Passes true for pagePoolMustBeAlive on every call in this class.
	 */
	private DocumentCacheEntry getDocument(RequestContext context, boolean pagePoolMustBeAlive)
	{
		return (DocumentCacheEntry)documentCache.getDocumentInfo(context.getDocumentId(), pagePoolMustBeAlive);
	}
	
	/**
	 * Hands the document to the shared pre-cache manager and answers 200 with a queued status; an
	 * IllegalStateException from queueing answers 400 with its message.
	 */
	protected final void queueRequest(HttpServletResponse response, DocumentRequestContext context) throws IOException 
	{
		try
		{
			PreCacheManager.getInstance(maxPreCacheWorkers, maxPreCacheWorkerAge, this).preCacheDocument2(context, this.gzipEnabled);
			response.setStatus(HttpServletResponse.SC_OK);
			context.getResponseWriter().sendStatus(999, "REQUEST_QUEUED : " + context.getDocumentId());
		}
		catch(IllegalStateException ex)
		{
			ex.printStackTrace();
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			context.getResponseWriter().sendStatus(999, "REQUEST_QUEUED : " + ex.getMessage() + "; " + context.getDocumentId());			
		}
	}
	
	/**
	 * Prepares the document and sends the requested page or thumbnail. A document whose
	 * isEncrypted() is false is sent whole; otherwise the page number is clamped, and a page
	 * needing generation goes either through the transformed-page path or through the pool. A
	 * thumbnail whose page is not enabled is sent as a full page, and the cache file is released
	 * in finally after sending. A SplitterException on page 1 or below of a splittable document
	 * falls back to sending the whole document.
	 */
	protected final void servePage(HttpServletResponse response, DocumentRequestContext context) throws SplitterException, IOException
	{
		boolean documentSplit   = true;
		boolean trace           = jiLogManager.isTrace(36);
		DocumentCacheEntry document = null;
		
		try
		{
			document = prepareDocument(context);

			if(document == null)
			{
				documentSplit = false;
				throw new SplitterException("Unable to generate cached page");
			}

			if(!document.isEncrypted())
			{
				documentSplit = false;

				if(trace)
					log("Sending entire document " + context.getDocumentId() + " because it's not splittable.");

				try
				{
                    boolean splitable = SplitPoolEntry.isImageOrPdfMime(document.getLabel());

					// Only image or PDF documents that could not be split are logged as document
					// errors.
					if(splitable)
						logDocumentError(context, "Unable to split this document", document.getCache().acquireDocumentFile().getAbsolutePath());
				}
				catch(Exception e)
				{
					jiLogManager.handleException(logName, e);
				}

				sendWholeDocument(document, response, context);

				return;
			}

			document = ensurePageCount(document, context);

			PageInfo page = document.getPage(context.getPageNumber());

			if(needsGeneration(document, page, context))
			{
				// The transformed path is used only with MIME streaming on, when hasKeywords() is
				// true and the document is not secure.
				if(mimeStreamingEnabled && document.hasKeywords() && !document.isSecure())
				{
					if(trace)
						log("Transform in progress - sending requested page " + context.getPageNumber() + " of " + context.getDocumentId());

					sendTransformedPage(document, context, response);

					return;
				}
				else // send page normally
				{
					if(!generatePageFromPool(document, null, context, true, context.getPageNumber()))
						throw new SplitterException("Unable to generate cached page");
					
					page = document.getPage(context.getPageNumber());
				}
			}
			else
			{
				if(trace)
				{
					log("Sending pre-generated page " + context.getPageNumber() + " of " + context.getDocumentId());
				}
			}

			if(page == null)
				throw new SplitterException("Unable to generate cached page");

			DocumentCache docInfo = document.getCache();

			if(docInfo == null)
				throw new SplitterException("Unable to generate cached page");

			File pageFile = null;

			boolean thumb = isThumbRequest(context);

			if(thumb && !(page.isEnabled())) 
			{
				thumb = false;
			}

			// Pages pass gzip true and thumbnails false to sendPage; both pass compressed false,
			// so v1enc is always in the encoding.
			boolean compressed = !thumb; 

			if(!thumb)
			{
				pageFile = docInfo.getPageFile(context.getPageNumber(), gzipEnabled);
				
				try
				{									
					sendPage(pageFile, page, document, response, context, compressed, false);
				}
				finally
				{
					docInfo.deletePage(context.getPageNumber());
				}
			}
			else
			{
                // mustGenerate only decides whether the transform message is logged.
                boolean mustGenerate = (!(document.hasKeywords()) || document.isSecure());
				
				if(!mustGenerate && trace)
					log("Transform in progress - sending requested thumb " + context.getPageNumber() + " of " + context.getDocumentId());

				pageFile = docInfo.getThumbnailFile(context.getPageNumber(), context.getThumbnailSize());

				try
				{									
					sendPage(pageFile, page, document, response, context, compressed, false);
				}
				finally
				{
					docInfo.deleteThumbnail(context.getPageNumber(), context.getThumbnailSize());
				}
			}
		}
		catch(SplitterException e)
		{
			try
			{
				if(document != null)
					logDocumentError(context, "Unable to split this document: " + e.getMessage(), document.getCache().acquireDocumentFile().getAbsolutePath());
			}
			catch(Exception ex)
			{
				jiLogManager.handleException(logName, ex);
			}

			// A failure on page 3 is rethrown; a failure on page 1 sends the whole document
			// instead, preparing it again.
			if(!documentSplit || (context.getPageNumber() > 1))
			{
				throw e;
			}
			else // failing to split the first page still lets us serve the whole document
			{
				if(trace)
					log("Sending entire document because we failed to split a page, and page " + context.getPageNumber() + " has been requested");

				sendWholeDocument((DocumentCacheEntry)null, response, (RequestContext)context);
			}
		}
	}
	
	/**
	 * A document with no page count is cancelled and prepared once more, and a second failure
	 * throws. The context's page number is then clamped: page 12 of 10 becomes 10 and page 0
	 * becomes 1.
	 */
	protected DocumentCacheEntry ensurePageCount(DocumentCacheEntry document, DocumentRequestContext context) throws SplitterException, IOException
	{
		if(document.getPageCount() < 1)
		{
			cancelDocument(context);

			document = prepareDocument(context);

			if(document == null || document.getPageCount() < 1)
				throw new SplitterException("Unable to obtain page count");
		}

		if(context.getPageNumber() > document.getPageCount())
		{
			context.setPageNumber(document.getPageCount());
		}
		else if(context.getPageNumber() < 1)
		{
			context.setPageNumber(1);
		}
		
		return document;
	}
	
	/**
	 * Prepares the document when none is passed and acquires its file under the entry lock, sets
	 * Content-Type from the label, and sends the file gzipped when enabled; if gzipping fails the
	 * plain file is sent without the gzip encoding. releaseDocument runs in finally, and errors
	 * other than file-not-found and access refusal are rethrown as IOException.
	 */
	protected final void sendWholeDocument(DocumentCacheEntry document, HttpServletResponse response, RequestContext context) throws FileNotFoundException, IOException
	{
		boolean gzip        = this.gzipEnabled;
		boolean trace       = jiLogManager.isTrace(36);
		File actualDoc      = null;

		if(trace)
			log("Sending whole document");

		try
		{		
			if(document == null)
			{
				document = prepareDocument(context);
			}
			
			if(document != null)
			{
				synchronized (document) 
				{				
					// acquireDocumentFile is paired with releaseDocument in the finally block
					// below.
					actualDoc = document.getCache().acquireDocumentFile();
				}
			}

			try
			{									
				if(actualDoc != null && actualDoc.exists())
				{									
					String docPath = actualDoc.getAbsolutePath();
					String v = document.getLabel();
	
					if(v != null)
					{
						response.setHeader("Content-Type", v);
					}
					else
					{
						response.setHeader("Content-Type", "application/octet-stream");
					}
	
					File finalDoc = actualDoc;
	
					if(gzip) 
					{
						try 
						{
							String path = gzipFile(docPath, false, getLogName());
	
							if(path != null)
								finalDoc = new File(path);
						} 
						catch (Exception e) 
						{
							gzip = false;
						}
					}
					else
						finalDoc = actualDoc;
	
					String encoding = "";
					
					encoding = appendParam(encoding, "v1enc");
					
					if(gzip)
						encoding = appendParam(encoding, "gzip");
					
					if(encoding != null && encoding.length() > 0)
						response.setHeader("Content-Encoding", encoding);

					sendFile(finalDoc, response, false);
				}
				else
				{
					if(trace && (actualDoc != null))
					{
						log("Unable to send document " + actualDoc.getAbsolutePath() + ", not found on file system.");
					}
					
					throw new FileNotFoundException("Unable to send document, not found on file system.");
				}
			}
			finally
			{
				if(document != null)
				{
					document.getCache().releaseDocument();
				}
			}
		}
		catch(FileNotFoundException e)
		{
			throw e;
		}
		catch(AccessControlException e)
		{
			throw e;
		}			
		catch(Exception e)
		{
			jiLogManager.logTraceStackTrace(logName, e);

			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Alternate pages follow the same path as normal pages; thumbnail handling depends on the
	 * request type.
	 */
	protected final void serveAlternatePage(HttpServletResponse response,
			DocumentRequestContext context) throws SplitterException, IOException
	{
		servePage(response, context);
	}

	/**
	 * Answers with one line such as Completion:OK:42 or Completion:FAILED:42 for search id 42;
	 * errors while writing it are ignored.
	 */
	protected final void cancelSearch(HttpServletRequest request, HttpServletResponse response, DocumentRequestContext context) throws IOException
	{
		if (jiLogManager.isTrace(15))
			log("Processing request to cancel search for client id " + context.getSearchId());

		boolean result = cancelSearchForClient(context, request, response);

		try 
		{
			OutputStream os = response.getOutputStream();
			os.write("Completion".getBytes());
			os.write(":".getBytes());
			if (result)
				os.write("OK".getBytes());
			else
				os.write("FAILED".getBytes());
			os.write(":".getBytes());
			os.write(String.valueOf(context.getSearchId()).getBytes());
			os.write("\n".getBytes());
			os.flush();
		} 
		catch (Exception e) { }

		if (jiLogManager.isTrace(15))
			log("Search found to cancel: " + result);
	}

	/**
	 * getSearch creates an already finished writer when none exists, so cancelling succeeds
	 * whenever a writer is found, finished or not; the result is false only when the session holds
	 * no search table.
	 */
	private boolean cancelSearchForClient(DocumentRequestContext context, HttpServletRequest request, HttpServletResponse response) 
	{
		boolean result = false;
		
		SearchStatusWriter ssw = getSearch(context, request, response, true);
		
		if (ssw != null) 
		{
			if (jiLogManager.isTrace(15)) 
				log("Request to cancel search: " + ssw.getId() + ": " + ssw.isFinished());

			synchronized (ssw) 
			{
				if (!ssw.isFinished()) 
				{
					if (jiLogManager.isTrace(15)) 
						log("Cancelling search: " + ssw.getId() + ": " + ssw.isFinished());

					result = true;

					ssw.cancel(true);

					if (jiLogManager.isTrace(15)) 
						log("Search successfully cancelled: " + ssw.getId() + ": " + ssw.isFinished());
				} 
				else 
				{
					result = true;
					if (jiLogManager.isTrace(15)) 
						log("Search already cancelled: " + ssw.getId());
				}
			}
		}
		
		return result;
	}

	/**
	 * Tags a tracked search with the client's search id and marks it completed with the given
	 * status; search uses 2 when the document or pool item is unavailable and 3 when already
	 * cancelled.
	 */
	private final void finishSearch(DocumentRequestContext context, SearchStatusWriter ssw, int searchStatus) 
	{
		if (ssw != null) 
		{
			Search search = ssw.getSearch();
			
			if (search instanceof TrackedSearch) 
			{
				((TrackedSearch) search).setClientId(context.getSearchId());
			}
			
			ssw.markCompleted(search, -1, searchStatus);
		}
	}

	/**
	 * Keeps a Hashtable of searches in the session attribute search, created under the session
	 * lock. A new search first closes finished searches and then waits until the table is empty:
	 * after 300 ms each pass cancels at most one unnotified running search and closes finished
	 * ones, waiting 100 ms between passes. The writer for the request's id is then found or
	 * created, finished at once when cancelling, and new searches get the response attached.
	 */
	private SearchStatusWriter getSearch(DocumentRequestContext context, HttpServletRequest request, HttpServletResponse response, boolean cancelSearch) 
	{
		HttpSession session = request.getSession(true);
		SearchStatusWriter ssw = null;

		if (jiLogManager.isTrace(15))
			log("Search, about to the lock session: " + session.getId());
		
		Hashtable searches = null;
		Object o = null;

		synchronized (session) 
		{
			if (jiLogManager.isTrace(15))
				log("Search, locked session: " + session.getId());
				
			o = session.getAttribute("search");

			if (o == null) 
			{
				o = new Hashtable();
				session.setAttribute("search", o);
			}
			
			if (o instanceof Hashtable) 
			{
				searches = (Hashtable) o;
			}
		}

		if (searches != null)
		{
			synchronized (searches) 
			{
				if (jiLogManager.isTrace(15))
					log("Known search count" + (cancelSearch ? " (cancelling)" : "") + ": " + searches.size());
					
				if (!cancelSearch) // when cancelling, older searches are left alone
				{
					// 100 ms is the wait per pass and 300 ms the time before running searches
					// start being cancelled.
					final long timeout = 100;
					final long endWaitingTime = 300;
					
					// prune finished searches on a new search request
					for (Enumeration ek = searches.keys(); ek.hasMoreElements();) 
					{
						o = searches.get(ek.nextElement());
						
						if (o instanceof SearchStatusWriter) 
						{
							SearchStatusWriter readyToBeCleared = (SearchStatusWriter) o;

							if(readyToBeCleared.isFinished())
							{
								closeSearch(request, readyToBeCleared);
							}
						}
					}

					if (jiLogManager.isTrace(15))
						log("Known search count after pruning finished: " + searches.size());

					int size = searches.size();
					
					long startWaiting = System.currentTimeMillis();

					// The loop ends only when the table is empty, so a new search waits for every
					// earlier search of the session to be closed.
					while (size >= 1) 
					{
						long timeWaited = System.currentTimeMillis() - startWaiting;

						if (timeWaited > endWaitingTime) 
						{
							boolean foundToCancel = false;
							
							for (Enumeration ek = searches.keys(); ek.hasMoreElements() && !foundToCancel;) 
							{
								o = searches.get(ek.nextElement());
								
								if (o instanceof SearchStatusWriter) 
								{
									SearchStatusWriter writer = (SearchStatusWriter) o;
									
									if (!writer.isNotified() && !writer.isFinished()) 
									{
										writer.cancel(false);
										foundToCancel = true;
									} 
									else if (writer.isFinished())
										closeSearch(request, writer);
								}
							}
						}
						try 
						{
							// wait releases the table's monitor, letting closeSearch in other
							// threads remove entries and notify this one.
							searches.wait(timeout);
						} 
						catch (InterruptedException e) { }
						
						size = searches.size();
					}

					if (jiLogManager.isTrace(15))
						log("Known search count after pruning: " + searches.size());
				}

				int searchID = context.getSearchId();
				o = searches.get(new Integer(searchID));

				if (o instanceof SearchStatusWriter) 
				{
					ssw = (SearchStatusWriter) o;
				} 
				else 
				{
					ssw = new SearchStatusWriter(context.getSearchId(), this, getLogName());

					// A cancel that arrives first stores an already finished writer, so a search
					// with that id that arrives later sees it as done.
					if (cancelSearch) 
					{
						if (jiLogManager.isTrace(15))
							log("Pre-emptively cancelling search: " + ssw.getId());
							
						ssw.finish();
					}
					else if (context instanceof PageServlet)
						ssw.setSearch(new Search(((PageServlet) context).getDocument().toRequest()));

					searches.put(new Integer(searchID), ssw);
				}
			}
		}
		
		if (!cancelSearch) 
		{
			if ((ssw != null) && (ssw.getId() == context.getSearchId())) 
			{
				ssw.setResponse(response);
			} 
		}

		return ssw;
	}

	/**
	 * Completes the writer, clears its results and removes it from the session table by id, then
	 * wakes one thread waiting in getSearch.
	 */
	private void closeSearch(HttpServletRequest request, SearchStatusWriter ssw) 
	{
		if(ssw != null)
		{
			if(jiLogManager.isTrace(15))
				log("Closing search: " + ssw.getId());

			int searchID = ssw.getId();

			if(ssw != null)
			{
				ssw.complete();
				ssw.clearResults();
			}

			HttpSession session = request.getSession(true);
			Hashtable searches = null;
			Object o = null;

			if (session != null)
			{
				synchronized (session)
				{
					o = session.getAttribute("search");

					if (o instanceof Hashtable)
						searches = (Hashtable) o;
				}

				if (searches != null)
				{
					synchronized (searches)
					{
						searches.remove(new Integer(searchID));
						searches.notify();
					}
				}
			}
		}
	}
	
	/**
	 * Runs a search on the request's document and blocks until its status writer finishes. An
	 * already notified writer finishes with status 3, and a missing document or unavailable pool
	 * item finishes with status 2; a document whose isReadOnly() is false is not searched. The
	 * finally block always closes the search, returns the pool item and closes the response
	 * output; a SplitterException is logged as a document error and not rethrown.
	 */
	protected final void search(HttpServletRequest request, HttpServletResponse response, DocumentRequestContext context) throws IOException
	{
		DocumentCacheEntry document = null;
		SearchStatusWriter ssw = getSearch(context, request, response, false);
		
		try 
		{
			if (ssw.isNotified()) 
			{
				if (jiLogManager.isTrace(15))
					log("Looks like we have already been cancelled: " + context.getSearchId() + ": " + ssw.getId());
					
				finishSearch(context, ssw, 3);

				return;
			}

        	document = prepareDocument(context);

			if(document != null)
			{
				if(document.isReadOnly())
				{
					SplitPoolEntry pool = null;

					try 
					{
						if (jiLogManager.isTrace(15))
							log("Search, about to retrieve the document to search");

                    	PoolItem item = acquirePoolItem(new SplitterKey(context.getDocumentId(), document.getCache(), isThumbRequest(context), context, document.getLabel(), context.getRelevance()));

						if (item instanceof SplitPoolEntry)
							pool = (SplitPoolEntry) item;

						if (pool != null)
						{
							if (jiLogManager.isTrace(15))
								log("Search, retrieved the document to search");

							if (!ssw.isFinished())
							{
								SplittableDocument sdw = null;

								try 
								{
									sdw = pool.acquire(document, false);
								}
								catch(Exception e)
								{
									sdw = null;
								}

								if(sdw == null)
								{
									finishSearch(context, ssw, 2);

									return;
								}

								((SearchableDocument) sdw).search(ssw, context.getLimit(), true, -1, true);

								Search search = ssw.getSearch();

								if (search instanceof TrackedSearch) 
								{
									((TrackedSearch) search).setClientId(context.getSearchId());

									if (jiLogManager.isTrace(15))
										log("Searching " + search.toString());
								}
							} 
							else 
							{
								if (jiLogManager.isTrace(15))
									log("This search was already cancelled, not executing " + ssw.getId());
							}
							
							boolean finished = false;
							
							// isFinished is rechecked under the writer's lock after every wake-up,
							// so a spurious wake-up keeps waiting.
							while(!finished)
							{
								synchronized (ssw) 
								{
									finished = ssw.isFinished();
									if(!finished)
									{
										try 
										{
											ssw.wait();
										}
										catch (InterruptedException ie)
										{
											jiLogManager.handleException(getLogName(), ie);
										}										
									}
								}			
							}

							if (jiLogManager.isTrace(15))
							{
								Search search = ssw.getSearch();

								if(search != null)
									log("Finished searching: " + search.toString());
								else
									log("Finished searching");
							}
						} 
						else 
						{
							finishSearch(context, ssw, 2);
							
							if (jiLogManager.isTrace(15))
								log("Can't get pool item");
						}
					}
					finally 
					{
						if (pool != null) 
						{
							returnToPool(pool);
						}
					}
				}
			}
			else // no info
			{
				finishSearch(context, ssw, 2);
				return;
			}
		} 
		catch (SplitterException ce) 
		{
			try 
			{
				if (document != null)
					logDocumentError(context, "Unable to search this document: " + ce.getMessage(), document.getCache().acquireDocumentFile().getAbsolutePath());
			} 
			catch (Exception e) {}

			return;
		}
		finally
		{
			closeSearch(request, ssw);

			try 
			{ 
				response.getOutputStream().flush();
				response.getOutputStream().close();
			} 
			catch (Exception se) { } 

		}
	}

	/**
	 * Acquires a splitter for the document, has it write the requested page as a PDF to
	 * page<N>.tmp beside the cached document file, and sends that file gzipped with hand-built
	 * page information; the .gz copy is deleted after sending. Failures are logged without
	 * rethrowing, the pool item is returned in finally, and the response output is always flushed
	 * and closed.
	 */
	private final void sendTransformedPage(DocumentCacheEntry document, DocumentRequestContext context, HttpServletResponse response) throws IOException
	{
		try
		{
			boolean trace = jiLogManager.isTrace(36);

			if(document == null)
				throw new SplitterException("[sendTransformedPage] Unable to generate transformed page");

			PoolItem item = null;

			try
			{
				if(trace)
					log("[sendTransformedPage] Search, about to retrieve the document to transform");

				item = acquirePoolItem(new SplitterKey(context.getDocumentId(), document.getCache(), isThumbRequest(context), context, document.getLabel(), context.getRelevance()));

				if(item == null)
					throw new SplitterException("[sendTransformedPage] Unable to generate transformed page - can't get pool item");

				if(trace)
					log("[sendTransformedPage] Retrieved the document to transform");
					
				SplittableDocument sdw =  null;

				if(item instanceof SplitPoolEntry)
				{
					if(trace)
						log("[sendTransformedPage] About to retrieve the pool item");
						
					sdw = ((SplitPoolEntry)item).acquire(document, false);
				}

				if(sdw == null)
				{
					if(trace)
						log("[sendTransformedPage] Can't retrieved the pool item");

					throw new SplitterException("[sendTransformedPage] Unable to generate transformed page - can't get doc from pool item");
				}

				File ft = document.getCache().acquireDocumentFile();
				String fileSep = File.separator;
				// For a cached document file in /c/doc and page 4 the output is /c/doc/page4.tmp,
				// and sendPage's gzip copy becomes /c/doc/page4.tmp.gz.
				String fileLn = ft.getParent() + fileSep + "page" + context.getPageNumber() + ".tmp";

				if(trace)
					log("[sendTransformedPage] About to transform page " + context.getPageNumber());

				sdw.open("pdf", fileLn, context.getPageNumber(), true);							

				if(trace)
					log("[sendTransformedPage] Finished page transform");

				if(DataSource.fileExists(fileLn, logName))
				{
					File line = new File(fileLn);

					PageInfo newPageInfo = new PageInfo(context.getPageNumber());
	    			
	    			newPageInfo.setFileName("application/pdf");
	    			
	    			// The page index of 24 set here is what addHeaders sends as pixeldepth for the
	    			// transformed page.
	    			newPageInfo.setPageIndex(24);
	    			
	    			newPageInfo.setEnabled(true);
	    			
	    			newPageInfo.setTitle("application/pdf"); 
	    			
	    			sendPage(line, newPageInfo, document, response, context, true, false);

	    			if(trace)
	    				log("[sendTransformedPage] Deleting temporary zip file");
	    			
	    			new File(fileLn + ".gz").delete();
				}	
				else
				{
					if(trace)
						log("Cannot find file: " + fileLn);
				}
			}
			catch (Exception e)
			{
				jiLogManager.handleException(logName, e);
			}
			finally
			{
				if(item != null)
				{
					if(trace)
						log("[sendTransformedPage] Returning pool item");

					returnToPool(item);
				}
			}
		}
		catch (SplitterException ce) // specific failure
		{
			try
			{
				if (document != null)
					logDocumentError(context, "Unable to search this document: " + ce.getMessage(), document.getCache().acquireDocumentFile().getAbsolutePath());
			} 
			catch (Exception e) {}

			return;
		}
		finally
		{
			try 
			{ 
				response.getOutputStream().flush();
				response.getOutputStream().close();
			} 
			catch (Exception se) { } 

		}
	}
	
	/**
	 * A thread taken from the map is removed, interrupted and joined for at most 999 ms, and a
	 * failed join is only logged.
	 */
	private void stopTransformationThreads()
	{
		Object oThread = null;
		
		for (java.util.Iterator ik = transformationThreads.entrySet().iterator(); ik
				.hasNext();) {
			Thread thread;

			synchronized (transformationThreads) {
				oThread = ik.next();

				thread = (Thread) transformationThreads.get(oThread);
				transformationThreads.remove(oThread);

				if (jiLogManager.isTrace(36))
					log("[stopTransformationThreads] Terminating thread "
							+ oThread + " - " + thread);
			}

			if (thread != null) {
				thread.interrupt();
				try {
					thread.join(999);
				} catch (Exception e) {
					log("Unable to join thread " + thread);
				}
			}
		}
	}

	/**
	 * The PoolKey matches every pool entry for the same document id, so all pending work for the
	 * document is cancelled before its registry entry is removed.
	 */
	public void cancelDocument(RequestContext request)
	{
		PoolKey key = new PoolKey(request);
		
		if(getPool() != null)
			getPool().cancelRequest(key);
			
		removeDocumentEntry(request);				
	}
	
	/**
	 * Joins encoding names with commas: empty or null first text with v1enc gives v1enc, and v1enc
	 * with gzip gives v1enc,gzip.
	 */
	private String appendParam(String text1,String text2)	
	{
		String text = "";
		
		if(text1 != null && (text1.length() != 0))
		{
			text = text1 + "," + text2;
		}
		else
			text = text2;
		
		return text;
	}
	
	/**
	 * Returns path of a gzip copy of the file, creating it only when no .gz file exists yet; a
	 * path already ending in .gz is returned as is, or rejected when it does not exist. The static
	 * set makes concurrent calls for the same path wait so only one thread writes a given .gz
	 * file; for example /c/p1.dat gives /c/p1.dat.gz. removeOriginal deletes the uncompressed file
	 * afterwards.
	 */
	final static String gzipFile(String oldFilename, boolean removeOriginal, String name) throws Exception 
	{
		boolean trace = jiLogManager.isTrace(24);
		String path                  = null;		

		/*
		 * ensure that if we ask for this now, and we're already zipping it,
		 * we'll wait until it's been zipped
		 */
		synchronized (activeGzipFiles)
		{
			while (activeGzipFiles.contains(oldFilename)) 
			{
				// Waiting in one-second steps rechecks the set even if a notifyAll is missed.
				activeGzipFiles.wait(1000);
			}
		}
		
		if (oldFilename.endsWith(".gz")) 
		{
			File file = new File(oldFilename);

			if (file.exists())
			{
				return oldFilename;
			}
			else
			{
				throw new IllegalArgumentException("oldFilename ends in .gz but doesn't exist.");
			}
		}
		
		path = oldFilename + ".gz";

		synchronized (activeGzipFiles)
		{
			while (activeGzipFiles.contains(path))
			{
				activeGzipFiles.wait(1000);
			}

			// The output path is claimed before the file check so no second thread can start
			// compressing the same file.
			activeGzipFiles.add(path);
		}

		try 
		{
			File file = new File(path);

			if(!(file.exists()))
			{
				if(trace)
					jiLogManager.logText(name, "GZipping page " + path);				

				long startTime       = System.currentTimeMillis();
				byte[] bytesRead    = new byte[4096];
				FileInputStream  fis = new FileInputStream(oldFilename);
				FileOutputStream out = null;
				boolean done         = false;

				try
				{
				out = new FileOutputStream(path);
				GZIPOutputStream gzipOut = new GZIPOutputStream(out);
	      		int len = 0;

		        while ( (len = fis.read(bytesRead)) != -1)
		        	gzipOut.write(bytesRead, 0, len);

		        gzipOut.flush();
		        gzipOut.close();
		        done = true;
				}
				finally
				{
					StreamUtils.closeQuietly(out);
					// A partly written .gz is deleted on failure so a later call does not reuse a
					// truncated copy.
					if(!done)
						file.delete();
					fis.close();
				}
	 	       
				if(trace) 
				{
					long timeTaken = System.currentTimeMillis() - startTime;
					jiLogManager.logText(name, "Time taken to gzip requested page: " + timeTaken + "ms");
				}				
			}
			else if(trace)
			{
				jiLogManager.logText(name, "gzip not required, cached gzip copy available");
			}
		}
		finally 
		{
			synchronized (activeGzipFiles)
			{
				// The claim is released and every waiter woken whether compression succeeded or
				// failed.
				activeGzipFiles.remove(path);
				activeGzipFiles.notifyAll();
			}
		}
		
		if(removeOriginal)
		{
			File file = new File(oldFilename);
			file.delete();
		}
		
		return path;
	}
	
	private int initialisationPhase;

	/** Records how far the servlet's initialisation got. */
	protected void setInitialisationPhase(int phase)
	{
		// Stores the phase value; nothing else in this class reads or changes it.
		initialisationPhase = phase;
	}

	/** Whether request failures go on to the container as well (servlet property propagateExceptions). */
	protected boolean propagateExceptions()
	{
		// Read from the servlet properties on every call, false when the property is absent.
		return ji.server.util.PropertyUtil.getBoolean(getProperties(), "propagateExceptions", false);
	}

	/** Hook to load the profile a request names; the streamer servlets keep none. */
	protected void loadProfile(RequestContext context)
	{
	}

	/**
	 * The actions every streamer request shares: the licence check (a refusal throws LicenseError),
	 * the version header and the conversation requests (301-303), whose faults lie in the
	 * conversation definitions configured.
	 * @return true when the request was answered here
	 */
	protected boolean handleBaseAction(RequestContext context) throws IOException, InitException, view.util.ConfigurationException
	{
		// A licence refusal throws before any header is written.
		checkLicense(context);
		sendVersionHeader(context.getRequest(), context.getResponse());
		try {
			return dispatchConversation(context);
		} catch (view.util.MessageException e) {
			// A message fault from the conversation dispatch is rethrown as a configuration
			// exception keeping the cause.
			throw new view.util.ConfigurationException(e.getMessage(), e);
		}
	}

	/** Sends a configuration fault to the client as a failure message; false when there is no response writer. */
	protected boolean reportClientConfigurationError(RequestContext context, ji.server.util.ConfigurationException e) throws IOException
	{
		// Sends message type 10 with status -100, the same code used for an incomplete page count.
		Response writer = context.getResponseWriter();
		if (writer == null)
			return false;
		writer.sendMessage(10, -100, "Configuration error: " + e.getMessage());
		return true;
	}

	/** Answers a request that failed on a configuration fault. */
	protected void handleConfigurationError(RequestContext context, ji.server.util.ConfigurationException e) throws IOException
	{
		// Headers are written before the failure message, and finish is called only when a message
		// was actually sent.
		log("Configuration error: " + e.getMessage());
		Response writer = context.getResponseWriter();
		if (writer != null)
			writer.writeHeaders();
		if (reportClientConfigurationError(context, e))
			writer.finish();
	}

	@Override
	protected boolean isLicensed(LicenseSession lc, String serverType)
	{
		// serverType is not consulted; only the streamer licence decides.
		return lc.getLicense("streamer").isValid();
	}
	
	@Override
	protected String getServerLicenseName()
	{
		return "Streamer";
	}
	
	/**
	 * Lets addHeaders write either into multipart part headers or straight onto the servlet
	 * response.
	 */
	private interface HeaderSink
	{
		void addHeader(String key, String value);
	}
	
	/**
	 * One authentication outcome for a document version: the key is the repository ETag, and
	 * authenticated and timestamp are updated under the object's own lock. compareTo orders by
	 * key, returning 0 when the other object is not an AuthResult or has no key, while equals
	 * compares keys ignoring case.
	 */
	private class AuthResult implements Comparable 
	{
		private String key;
		private boolean authenticated = false;
		private long timestamp;

		public AuthResult(String key, boolean authenticated) 
		{
			this.key = key;
			this.authenticated = authenticated;
			this.timestamp = System.currentTimeMillis();
		}

		/**
		 * Resets the result's age so the expiry thread and prepareDocument measure the timeout
		 * from now.
		 */
		public void refresh() 
		{
			this.timestamp = System.currentTimeMillis();
		}

		public int compareTo(Object o) 
		{
			if (o instanceof AuthResult) 
			{
				String otherKey = ((AuthResult) o).key;

				if (otherKey != null)
					return key.compareTo(otherKey);

			}

			return 0;
		}

		@Override
		public boolean equals(Object o) 
		{
			if (o instanceof AuthResult) 
			{
				String otherKey = ((AuthResult) o).key;

				if ((otherKey != null) && otherKey.equalsIgnoreCase(key))
					return true;

			}

			return false;
		}

	}
	
	/**
	 * Pool key that identifies work only by document id, so cancelDocument reaches every pooled
	 * entry and key for the document regardless of cache, thumbnail flag or relevance; hashCode
	 * uses only the id to stay consistent with equals.
	 */
	private class PoolKey extends SplitterKey
	{
		public PoolKey(RequestContext request)
		{
			// The other fields are filled with null, false and -1.0 because matching and equality
			// look only at the document id.
			super(request.getDocumentId(), null, false, request, null, -1.0);
		}
		
		@Override
		public boolean matchesTask(SplitPoolEntry task)
		{
			// A task matches when its title equals this key's document id.
			String url = task.getTitle();
			
			if((url != null) && url.equals(getDocumentId()))
				return true;
			else
				return false;
		}
		
		@Override
		public boolean matchesKey(ji.pool.PoolKey candidate)
		{
			boolean ok = false;
			
			if(candidate instanceof SplitterKey)
			{
				SplitterKey key = (SplitterKey)candidate;
				
				if(getDocumentId() != null)
				{
					if(getDocumentId().equals(key.getDocumentId()))
						ok = true;					
				}
				else if(key.getDocumentId() == null)
					ok = true;
			}
			
			return ok;
		}

		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			result = prime * result + ((getDocumentId() == null) ? 0 : getDocumentId().hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj)
		{
			if(this == obj)
				return true;
			
			if(obj == null)
				return false;
			
			// The exact class check means a plain SplitterKey never equals a PoolKey here, even
			// though matchesKey accepts one with the same id.
			if(getClass() != obj.getClass())
				return false;
			
			SplitterKey other = (SplitterKey)obj;
			
			if(getDocumentId() == null)
			{
				if(other.getDocumentId() == null)
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			else if(!(getDocumentId().equals(other.getDocumentId())))
			{
				return false;
			}
			else
				return true;
		}

	}
	
	/**
	 * Background thread that sleeps for the interval and then, under the authCache lock, removes
	 * every AuthResult older than sessionAuthTimeout from each document's set; emptied sets stay
	 * in the map. Exceptions and errors inside a pass are logged only at trace level 36 and the
	 * loop continues.
	 */
	private class AuthExpiryThread extends Thread 
	{
		private boolean stopped = false;
		private long intervalMillis = 0l;

		public AuthExpiryThread(long interval) 
		{
			super("AuthExpiryThread");
			intervalMillis = interval;
		}

		@Override
		public void run() 
		{
			while (!isStopped()) 
			{
				try 
				{
					sleep(intervalMillis);

					try 
					{
						if (!isStopped()) 
						{
							synchronized (authCache) 
							{
								Object o = null;
								
								for (java.util.Iterator ik = authCache.keySet().iterator(); ik.hasNext();) 
								{
									o = authCache.get(ik.next());

									if (o instanceof Set) 
									{
										for (Iterator ia = ((Set) o).iterator(); ia.hasNext();) 
										{
											o = ia.next();

											if (o instanceof AuthResult) 
											{
												AuthResult ar = (AuthResult) o;

												// With a 60000 ms timeout, a result last refreshed
												// 61 s ago is removed and one refreshed 59 s ago is
												// kept.
												if (System.currentTimeMillis() - ar.timestamp > sessionAuthTimeout) 
													ia.remove();
											}
										}
									}
								}
							}
						}
					} 
					catch (Exception e) 
					{
						logMessage("Exception whilst expiring authenticated cookies: " + e.getMessage());
					} 
					catch (Error er) 
					{
						logMessage("Exception whilst expiring authenticated cookies: "	+ er.getMessage());
					}

				} 
				catch (InterruptedException e) { }
			}

			logMessage(getName() + " thread finished.");
		}

		/**
		 * Synchronized so the flag set by stopThread on another thread is seen by the running
		 * loop.
		 */
		public synchronized boolean isStopped() 
		{
			return stopped;
		}

		public synchronized void stopThread() 
		{
			logMessage(getName() + " thread is finishing.");
			stopped = true;
			// The interrupt ends the current sleep, so the loop sees the stop flag without waiting
			// out the interval.
			this.interrupt();
		}

		private void logMessage(String message) 
		{
			if (jiLogManager.isTrace(36))
				BaseStreamerServlet.this.log(message);
			
		}

	}

}
