package jibs;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.logging.jiLogger;
import ji.server.control.ViewonePlatformServiceInterface;

import startji.logging.jiLogManager;

/**
 * Servlet which forwards all requests, logging and startup error queries
 * to the platform service loaded through its own classloader.
 */
public class ViewOneServlet extends HttpServlet implements jiLogger, ViewonePlatformServiceInterface
{
	private static final long serialVersionUID = 8737907404132836828L;
	
	/*
	 * Synchronized instance of servlet.
	 */
	static private ViewOneServlet instance;
  
	/*
	 * Reflective platform instance.
	 */
	private ReflectivePlatform platform;
	
	public static ViewOneServlet getInstance()
	{
		return instance;
	}
  
	public static void destroyInstance(ServletContext servletContext)
	{
		synchronized("Shared_Platform_Service")
		{
			if(instance != null)
			{
				ReflectivePlatform.destroyPlatform(servletContext);
				instance.destroy();
				instance = null;
			}
		}
	}
  
	/*
	 * Creates the single shared servlet instance on the first call and returns it.
	 */
	public static ViewOneServlet initialize(ServletConfig config, Properties props, jiLogger logger) throws ServletException
	{
		synchronized("Shared_Platform_Service")
		{
			if(instance == null)
			{
				ViewOneServlet servlet = new ViewOneServlet();
				servlet.platform = new ViewOneServlet.ReflectivePlatform(config, props, logger);
				instance = servlet;
			}
		}
		return instance;
	}
  
	/**
	 * Pass an incoming servlet request to the platform service.
	 */
	@Override
	public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException
	{
		// was a valid platform instance created ?
		if(platform == null)
		{
			throw new ServletException("Classloader platform not initialised.");
		}
		
		// invoke the worker platform to handle the request
		platform.service(request, response);
	}
	
	/**
	 * Destroy the platform service and the servlet.
	 */
	@Override
	public void destroy()
	{
		if(platform != null)
			platform.destroy();
    
		super.destroy();
	}
	
	/**
	 * Log a message through the platform service, or to the servlet
	 * container log if no platform exists.
	 * 
	 * @param message - Message to log 
	 */
	@Override
	public void log(String message)
	{
		if(platform != null)
			platform.log(message);
		else super.log(message);
	}
	
	/**
	 * Log a message and exception through the platform service, or to the
	 * servlet container log if no platform exists.
	 * 
	 * @param message - Message to log
	 * @param throwable - {@link Throwable} information
	 */
	@Override
	public void log(String message, Throwable throwable)
	{
		if(platform != null)
			platform.log(message, throwable);
		else super.log(message, throwable);
	}

	public boolean isStartupError()
	{
		if(platform != null)
			return platform.isStartupError();
		else return true;
	}
	
	public String getStartupError(String mime, String lang)
	{
		if(platform != null)
			return platform.getStartupError(mime, lang);
		else return "Server error platform instantiation 1";
	}

	public void doPostRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		if(platform != null)
			platform.doPostRequest(request, response);
		else throw new ServletException("Server error: Platform Instantiation - doPostRequest");
	}

	/**
	 * Reflective access to the platform service loaded by a separate classloader.
	 */
	static class ReflectivePlatform implements ViewonePlatformServiceInterface
	{
		private static Class platformClass;
		private Object platformInstance;
		private String servletName;

		private static Method destroyInstanceMethod;
		private static Method getInstanceMethod;
		private static Method serviceMethod;
		private static Method destroyMethod;
		private static Method logMethod;
		private static Method logThrowableMethod;
		private static Method isStartupErrorMethod;
		private static Method getStartupErrorMethod;
		private static Method doPostRequestMethod;

	
		public static void destroyPlatform(ServletContext ctx)
		{
			// no platform set up therefore nothing to destroy
			if(platformClass == null)
				return;
			
			try
			{
				// get method to invoke
				if(destroyInstanceMethod == null)
					destroyInstanceMethod = platformClass.getMethod("destroyInstance", new Class[] { ServletContext.class });
	
				// use reflection to invoke classloader
				if(destroyInstanceMethod != null)
				{
					// can only invoke the method using the service classloader
					Thread.currentThread().setContextClassLoader(platformClass.getClassLoader());
					destroyInstanceMethod.invoke(null, new Object[] { ctx });
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		/*
		 * Constructor - initialise the internal platform service
		 */
		ReflectivePlatform(ServletConfig config, Properties props, jiLogger logger) throws ServletException
		{
			this.servletName = config.getServletName();
			initPlatform(config, props, logger);
		}

		/**
		 * Initialise the platform service
		 * 
		 * @param config Servlet configuration parameters.
		 * @param props System configuration properties.
		 * @param logger Logging information
		 */
		private void initPlatform(ServletConfig config, Properties props, jiLogger logger) throws ServletException
		{
			// initialise the service class
			platformClass = loadPlatformClass(config.getServletContext(), props, logger);
			destroyInstanceMethod = getInstanceMethod = serviceMethod = destroyMethod = logMethod = logThrowableMethod = isStartupErrorMethod = getStartupErrorMethod = doPostRequestMethod = null;
			if(platformClass == null)
				throw new ServletException("Could not initialize classloader platform service - class");
			
			try
			{
				// get the initialization method
				if(getInstanceMethod == null)
					getInstanceMethod = platformClass.getMethod("getInstance", new Class[] { ServletConfig.class, Properties.class });

				// invoke the initialization method
				if(getInstanceMethod != null)
				{
					// can only invoke the method using the service classloader
					Thread.currentThread().setContextClassLoader(platformClass.getClassLoader());
					platformInstance = getInstanceMethod.invoke(null, new Object[] { config, props } );
				}
			}
			catch(InvocationTargetException e)
			{
				e.getCause().printStackTrace();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			if(platformInstance == null)
			{
				throw new ServletException("Could not initialize classloader platform service - object");
			}
		}
		
		/**
		 * Load the platform class through a newly built classloader
		 * 
		 * @param servletContext The servlet context.
		 * @param props System configuration properties.
		 * @param logger Logging information
		 * @throws ServletException
		 */
		private Class loadPlatformClass(ServletContext servletContext, Properties props, jiLogger logger) throws ServletException
		{
			String className = StringUtil.joinWithDot("ji.server.control", "ViewOnePlatformService");
			ClassLoader loader = null;
			
			try
			{
				ServletClassLoaderBuilder builder = new ServletClassLoaderBuilder(servletContext, logger, jiLogManager.isTrace(47), jiLogManager.isTraceException(), servletName);
				builder.setProperties(props);
				loader = builder.createClassLoader(null, null);
			}
			catch(Exception e)
			{
				throw new ServletException(e);
			}
			
			// no loader, unable to load the internal class so throw an exception
			if(loader == null)
			{
				if(logger != null)
					logger.log("ERROR: Could not load internal servlet as no classloader could be instantiated");

				throw new ServletException("Failed to load internal Servlet - no classloader");
			}
			
			try
			{
				// can only invoke the method using the service classloader so set the correct classloader
				Thread.currentThread().setContextClassLoader(loader);

				// requires that the class has been created in the correct classloader
				platformClass = loader.loadClass(className);
			}
			catch(ClassNotFoundException e)
			{
				if(logger != null)
					logger.log("ERROR: Failed to load " + className, e);
				throw new ServletException("Failed to loaded " + className);
			}
			return platformClass;
		}
		
		/**
		 * Pass an incoming servlet request to the platform service.
		 */
		public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException
		{
			// invoke the reflective servlet service method
			try
			{
				if(serviceMethod == null)
					serviceMethod = platformClass.getMethod("service", new Class[] { ServletRequest.class, ServletResponse.class } );
				
				// run the service method
				if(serviceMethod != null)
				{
					// can only run the method using the service classloader
					Thread.currentThread().setContextClassLoader(platformClass.getClassLoader());
					serviceMethod.invoke(platformInstance, new Object[] { request, response });
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				throw new ServletException(e);
			}			
		}
		
		/**
		 * Destroy the platform service instance.
		 */
		public void destroy()
		{
			try
			{
				// get the custom destroy method
				if(destroyMethod == null)
					destroyMethod = platformClass.getMethod("destroy", new Class[] { });

				// invoke the reflective servlet destroy method
				if(destroyMethod != null)
				{
					destroyMethod.invoke(platformInstance, new Object[] { });
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		/**
		 * Log a message through the platform service.
		 * 
		 * @param message - Message to log 
		 */
		public void log(String message)
		{
			try
			{
				// get the custom log method
				if(logMethod == null)
					logMethod = platformClass.getMethod("log", new Class[] { String.class } );

				// invoke
				if(logMethod != null)
				{
					logMethod.invoke(platformInstance, new Object[] { message });
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		/**
		 * Log a message and exception through the platform service.
		 * 
		 * @param message - Message to log
		 * @param throwable - {@link Throwable} information
		 */
		public void log(String message, Throwable throwable)
		{
			try
			{
				// get the custom log method
				if(logThrowableMethod == null)
					logThrowableMethod = platformClass.getMethod("log", new Class[] { String.class, Throwable.class } );

				// invoke
				if(logThrowableMethod != null)
				{
					logThrowableMethod.invoke(platformInstance, new Object[] { message, throwable });
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	
		public boolean isStartupError()
		{
			try
			{
				// get the custom isStartupError method
				if(isStartupErrorMethod == null)
					isStartupErrorMethod = platformClass.getMethod("isStartupError", new Class[] { } );

				// invoke
				if(isStartupErrorMethod != null)
				{
					return ((Boolean)isStartupErrorMethod.invoke(platformInstance, new Object[] { })).booleanValue();
				}
				else return true;
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return true;
			}
		}
		
		public String getStartupError(String mime, String lang)
		{
			try
			{
				// get the custom getStartupError method
				if(getStartupErrorMethod == null)
					getStartupErrorMethod = platformClass.getMethod("getStartupError", new Class[] { String.class, String.class } );

				// invoke
				if(getStartupErrorMethod != null)
					return (String)getStartupErrorMethod.invoke(platformInstance, new Object[] { mime, lang });
				else return null;
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return null;
			}
		}

		public void doPostRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
		{
			try
			{
				// get the custom doPostRequest method
				if(doPostRequestMethod == null)
					doPostRequestMethod = platformClass.getMethod("doPostRequest", new Class[] { HttpServletRequest.class, HttpServletResponse.class } );

				// invoke
				if(doPostRequestMethod != null)
					doPostRequestMethod.invoke(platformInstance, new Object[] { request, response });
			}
			catch(Exception e)
			{
				e.printStackTrace();
				throw new ServletException(e);
			}
		}
	}
}
