package jibs;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;

import ji.logging.jiLogger;
import ji.server.util.cl.ClassLoaderPropertySetter;
import ji.server.util.cl.jiServletConfig;

import startji.logging.jiLogManager;

/**
 * Creates an instance of a servlet through a dedicated classloader and forwards
 * the requests on to it.
 */
public abstract class LoaderServlet extends BaseServlet 
    {
    private static final long serialVersionUID = 1609553934712326541L;
              
    /** The package name of the classes to be loaded by the classloader. */
    protected String servletPackage;
    
    /** The class name of the class name to be loaded by the classloader. */
    protected String servletClass;
    
    /** The HttpServlet associated with this Servlet. */
    private HttpServlet delegate;
    
    /** Set to true once the delegate servlet has been initialised. */
    private boolean initialised = false;
    
    /**
     * Create the servlet that carries out the loading of the delegate servlet.
     *
     */
    public LoaderServlet(String servletPackage, String servletClass)
        {
        super();
        this.servletPackage = servletPackage;
        this.servletClass = servletClass;
        }
    
    
    /**
     * Get the full name of the delegate servlet class.
     * @return the class name of the class to be loaded by the classloader.
     */
    private final String getDelegateClassName()
        {
        return StringUtil.joinWithDot(servletPackage, servletClass);
        } 
    
    
    /**
     * Servlet initialisation routine. Creates the classloader, loads the delegate
     * servlet with it and initialises the delegate.
     * @throws javax.servlet.ServletException if the configuration fails or the delegate
     *                               cannot be loaded.
     */
    @Override
    public void init (ServletConfig config) throws ServletException 
        {

        // servletName is only read after super.init has run.
        super.init(config);       
        this.support = new LogCollector(servletName);        
        
        try
            {
            // Only the message is carried into the ServletException; the original cause is not
            // attached.
            configure(config);
            }
        catch (Exception ex)
            {
            throw new ServletException(ex.getMessage());
            }

        // This logger routes through this servlet's log methods. Once the delegate is initialised,
        // those forward to the delegate.
        jiLogger logger = new jiLogger()
            {
            
            /**
             * Log the message to the caller of the class.
             * @param str the message to log.
             */
            public void log(String str)
                {
                LoaderServlet.this.log(str);
                }            
            
            /**
             * Log the message and throwable object to the caller of the class.
             * @param str the message to log.
             * @param th the exception to log.
             */
            public void log(String str, Throwable th)
                {
                LoaderServlet.this.log(str, th);
                }
            };
            
        ClassLoader dynamic = null;
        File working = null;
        try
            {
            boolean debugged = jiLogManager.isTrace(47);
            boolean exceptions = jiLogManager.isTraceException();
            ServletClassLoaderBuilder scl = new ServletClassLoaderBuilder(config.getServletContext(), logger,  debugged, exceptions, servletName);
            scl.setProperties(properties);
            
            // Both nulls are ignored by the servlet builder's overrides, which take their values
            // from the properties.
            dynamic = scl.createClassLoader(null, null);
            // Returns the same cached directory that was used as the extraction base for the
            // loader.
            working = scl.getCachedFile(null);
            }
        catch (Exception ex)
            {
            throw new ServletException(ex);
            }
            
        // The factory reports failure by returning null rather than throwing.
        if (dynamic == null)
            {
            throw new ServletException("Failed to load internal Servlet - no classloader");
            }
        
        String delegateClassName = getDelegateClassName();

        if (jiLogManager.isTrace(21))
            {
            log("Classloader found - loading " + delegateClassName); 
            }
            
        delegate = loadServlet(dynamic, jiLogManager.isTrace(21) ) ;
        // Only delegates that implement ClassLoaderPropertySetter get the properties, working path
        // and config key. They get them before their own init.
        if (delegate instanceof ClassLoaderPropertySetter) 
            {
            ClassLoaderPropertySetter propertySetter = (ClassLoaderPropertySetter)delegate;
            propertySetter.setProperties(properties);
            propertySetter.setWorkingPath(working.getAbsolutePath());
            propertySetter.setConfigDirContextKey(getConfigKey());
            }    
    
        if (jiLogManager.isTrace(21))
            {
            log("Wrapping the servlet configuration.");
            }
        ServletConfig delegateConfig = new jiServletConfig(null, config, null);
    
        if (jiLogManager.isTrace(21))
            {
            log("Wrapped the servlet configuration - initialising servlet - " + delegateClassName); 
            }
        // initialised is set only after this returns. Until then, and for good if init throws,
        // requests and logging stay with this servlet.
        delegate.init(delegateConfig);

        initialised = true;
        }
    
    /**
     * Use the given classloader to load and instantiate the delegate HttpServlet
     * that requests are forwarded to.
     * @param dynamic the classloader to load the delegate class with.
     * @param traceException if true then progress is logged.
     * @return the HttpServlet that this delegates to.
     * @throws javax.servlet.ServletException if the class cannot be loaded or instantiated.
    */
    private HttpServlet loadServlet(ClassLoader dynamic, boolean traceException) throws ServletException 
        {       
        HttpServlet newHttpServlet = null;       
        Class cls = null;
        
        String delegateClassName = getDelegateClassName();
        Throwable thrown = null;

        try
            {
            if (traceException)
                {
                log("Loading class " + delegateClassName); 
                }
            // Loading through the dynamic loader makes the delegate's own dependencies resolve
            // through the embedded jars.
            cls = dynamic.loadClass(delegateClassName);
            }
        catch (ClassNotFoundException cnf)
            {
            thrown = cnf;
            log("ERROR: Could not load class - " + delegateClassName, thrown);
            }
            
        if (cls == null)
            {  
            throw new ServletException("Failed to load internal Servlet - could not find class " + delegateClassName);
            }
        else
            {

            if (traceException)
                {
                log("Instantiate class " + delegateClassName); 
                }
            try
                {
                // Needs an accessible no-argument constructor. Any failure, including a wrong
                // type, ends in the ServletException below.
                newHttpServlet = (HttpServlet)cls.newInstance();
                }
            catch (Exception ex)
                {
                thrown = ex;
                log("ERROR: Could not instantiate class - " + delegateClassName, thrown);
                }
           
            if (newHttpServlet == null)
                {         
                throw new ServletException("Failed to load internal Servlet");
                }
            else if (traceException)
                {
                log(delegateClassName + " instance created"); 
                }
            } 
   
        return newHttpServlet;
        }
    
    /**
     * Null implementation as this is done in the delegate.
     *
     * @param properties the set of properties that have been extracted.
     */
    @Override
    protected void applyDefaultProperties(Properties properties)
        {
        }
    
    /**
     * The incoming request is processed by the delegate servlet once it has been initialised,
     * otherwise by this servlet.
     * @param request     a ServletRequest object that contains the client's request.
     * @param response    a ServletResponse object that contains the servlet's response. 
     * @throws javax.servlet.ServletException if the service cannot handle the request.
     * @throws java.io.IOException if an IO error occurs during request processing.
     */
    @Override
    public void service(ServletRequest request, ServletResponse response) 
    throws ServletException, IOException 
        {
        // Both checks are needed because delegate is assigned before its init has completed.
        if (delegate != null && initialised)
            {
            delegate.service(request, response);
            }
        else
            {
            super.service(request, response);
            }
        }
       
    /**
     * Called when the servlet is no longer required. This allows the
     * delegate servlet to close down cleanly.
     */
    @Override
    public void destroy() 
        {
        // This servlet is destroyed first, then the delegate.
        super.destroy();
        // Release the delegate servlet.
        if (delegate != null && initialised)
            {
            // A delegate whose init failed is never destroyed.
            delegate.destroy();
            }
        }
       
    /**
     * Get the information about the servlet. If the servlet has been initialised then 
     * the information is retrieved from the delegate HttpServlet.
     * 
     * @return the servlet information as a string of information about the servlet.
     */
    @Override
    public String getServletInfo() 
        {
        if (delegate != null && initialised)
            {
            return delegate.getServletInfo();
            }
        else
            {
            return super.getServletInfo();
            }
        }

     /**
      * Returns the name of this servlet instance.
      * @return the name of this servlet instance.
      */
    @Override
    public String getServletName() 
        {
        if (delegate != null && initialised)
            {
            return delegate.getServletName();
            }
        else
            {
            return super.getServletName();
            }
        }
        
    /**
     * Log an exception to the log file.
     * @param msg the message associated with the exception.
     * @param th the exception to write out.
     */
    @Override
    public void log(String msg, Throwable th) 
        {
        // Before initialisation the text goes to logText through log(msg), and the exception goes
        // separately to handleException.
        if (delegate != null && initialised)
            {
            delegate.log(msg, th);
            }
        else
            {
            log(msg);
            jiLogManager.handleException(servletName, th);
            }
        }
        
    /**
     * Log a message to the log file.
     * @param msg the message to write out.
     */
    @Override
    public void log(String msg) 
        {
        if (delegate != null && initialised)
            {
            delegate.log(msg);
            }
        else
            {
            jiLogManager.logText(servletName, msg);
            }
        }
        
    
    }
