/*
 * Implements the facade by delegating to one platform service field. The no-argument constructor
 * takes the shared instance from ViewOneServlet, while the other constructor initialises a new
 * service for the "navigator" function with a console logger. isReady and isStartupError treat a
 * null service as not ready and as a startup error. processPost calls the service directly, so it
 * expects a non-null service.
 */
package ji.server.navigator;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.logging.jiLogger;
import ji.server.control.ViewonePlatformServiceInterface;
import ji.server.util.cl.jiServletConfig;

import jibs.NumericEntityEscaper;
import jibs.ViewOneServlet;

public class NavigatorFacadeImpl implements NavigatorFacade 
{
	private ViewonePlatformServiceInterface service ;
	
	/** 
	 * use the shared platform service instance
	 */
	NavigatorFacadeImpl()
	{
		service = ViewOneServlet.getInstance() ;
	}
	
	public boolean isReady() {
		return (service!=null) ;
	}
	
	/**
	 * initialise a new platform service for the "navigator" function
	 * @param initProperties the initialisation properties
	 * @param servletName the servlet name
	 * @param context the servlet context
	 * @throws ServletException 
	 */
	NavigatorFacadeImpl( Properties initProperties, String servletName, ServletContext context ) throws ServletException 
	{
		// Messages go to standard output and stack traces to standard error, and whichever
		// argument is null is skipped.
		jiLogger logger = new jiLogger()
		{
			public void log(String msg)        {System.out.println(msg);}      
			public void log(String msg, Throwable t) 
			{
				if( msg != null )
					System.out.println(msg);
				
				if( t != null )
					t.printStackTrace() ;
			}
		} ;
		// The init properties serve both as the config's own parameters and as its parent
		// properties.
		service = ViewOneServlet.initialize( new jiServletConfig( initProperties, servletName, "navigator", context, initProperties ),
				   							 initProperties, logger
									 	   ) ;
	}

	public void releasePlatformService(ServletContext context) 
	{
		ViewOneServlet.destroyInstance(context) ;
	}

	public boolean isStartupError( String httpSession, String pluginId ) throws ServletException
	{
		return ((service == null) || (service.isStartupError() == true)) ;
	}
	
	public void processPost( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
	{
		service.doPostRequest( request, response ) ;
	}
	
	public String getStartupError( String httpSession, String pluginId )
	{
		// This text is returned when there is no service. A null from the service is returned as
		// null, and any other text is escaped as numeric entities.
		String text = " loading error." ;
		
		if( service != null )
		{
			text = service.getStartupError( httpSession, pluginId ) ;
			
			if (text != null) 
			{
				text = NumericEntityEscaper.escape(text) ;
			}
		}
		
		return text ;
	} 	
}
