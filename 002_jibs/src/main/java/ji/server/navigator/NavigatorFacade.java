/*
 * Declares the calls for checking whether a platform service is available, reading its startup
 * error, passing POST requests to it and releasing it.
 */
package ji.server.navigator;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface NavigatorFacade 
{
	boolean isReady();
	void releasePlatformService( ServletContext context ) ;
	boolean isStartupError( String id, String name ) throws ServletException;
	void processPost( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException;
	String getStartupError( String id, String name );
}
