package ji.server.navigator;

import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/**
 * Each call builds a new facade. The no-argument form wraps whatever shared instance exists at
 * that moment.
 */
public class NavigatorFacadeFactory 
{
	/**
	 * return a facade over the shared platform service
	 */ 
	public static NavigatorFacade getPlatformService()
	{
		return new NavigatorFacadeImpl() ;
	} ;

	/**
	 * return a facade over a newly initialised platform service
	 * 
	 * @param initProperties the initialisation properties
	 * @param servletName the servlet name
	 * @param context the servlet context
	 * @throws ServletException
	 */ 
	public static NavigatorFacade getPlatformService( Properties initProperties, String servletName, ServletContext context ) throws ServletException
	{
		// Initialisation runs inside the constructor, so any ServletException from it reaches the
		// caller here.
		return new NavigatorFacadeImpl( initProperties, servletName, context ) ;
	}
}
