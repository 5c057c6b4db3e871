package app.streamer.servlet;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import javax.servlet.http.Cookie;

import ji.logging.jiLogger;

/**
 * 
 * The RemoteLogin class posts a set of parameters which login to a remote website.
 * 
 *
 */
public class RemoteLogin {
	
	/** Whether or not the login was successful
	 */
	private boolean loggedIn;
	
	/** Any cookies
	 */
	private Cookie[] cookies;
	
	/** Temp for error
	 */
	private String lastError = null;
	
	/** Initialise everything
	 * @param sDocumentUrl the login URL
	 * @param sPostParams	a 2-dimensional array of names and values 
	 * @param cCookies any cookies to send with the request
	 * @param sReferrer the referrer information
	 */
	public RemoteLogin(String		sDocumentUrl, 
					   String[][]	sPostParams, 
					   Cookie[]		cCookies,
					   String		sReferrer,
					   jiLogger		logToDump)
	throws UnsupportedEncodingException
	{
		// No authentication key is sent with the form.
		this(sDocumentUrl, null, sPostParams, cCookies, sReferrer, logToDump);
	}
	
	/** Initialise everything
	 * @param sDocumentUrl the login URL
	 * @param sPostParams	a 2-dimensional array of names and values 
	 * @param cCookies any cookies to send with the request
	 * @param sReferrer the referrer information
	 */
	public RemoteLogin(String		sDocumentUrl, 
					   String		sAuthenticationKey,
					   String[][]	sPostParams, 
					   Cookie[]		cCookies,
					   String		sReferrer,
					   jiLogger		logToDump)
	throws UnsupportedEncodingException
	{
		//  Objects
		CookieHttpClient chc = new CookieHttpClient(cCookies);
		//
		//  Initialise
		loggedIn = false;
		lastError = null;
		try
		{
			chc.postForm(new URL(sDocumentUrl), sPostParams, sAuthenticationKey);
			//
			// Check response 
			chc.getStatusCode();
			chc.getStatusMessage();
			// If the response check throws, the catch blocks below leave loggedIn false; reaching
			// the next line is the only way it becomes true.
			ResponseChecker.checkResponse(chc, logToDump, sReferrer, sDocumentUrl, "");
			//
			//  If we made it this far, we're logged in
			loggedIn = true;
			cookies = chc.getCookies();
			
		}
		catch (MalformedURLException e)
		{
			// Raised by new URL before anything is posted. The two specific catches must stay
			// ahead of catch (Exception), or Java rejects them as unreachable.
			loggedIn = false;
			logMessage(logToDump, "Login address format incorrect:  " + sDocumentUrl);
		}
		//
		//  Network error  
		catch (ProtocolException e)
		{
			loggedIn = false;
			logMessage(logToDump, "Network error: " + e.getMessage()); 
		}
		catch (Exception e)
		{
			loggedIn = false;
			// An exception without a message is logged as "null: " followed by the URL.
			logMessage(logToDump, e.getMessage() + ": " + sDocumentUrl); 
		}
		finally
		{
			chc.disconnect();
		}
	}
	
	/** Return the loggedIn flag
	 */
	public boolean isLoggedIn()
	{
		return loggedIn;
	}
	
	/** Return the cookies
	 */
	public Cookie[] getCookies()
	{
		return cookies;
	}
	
	/** Log a message either via the logger or using system out
	 */
	private void logMessage(jiLogger		logToDump,
						    String	logMessage)
	{
		// With no logger the message goes to standard output.
		if (logToDump != null)
		{
			logToDump.log(logMessage);
		}
		else
		{
			System.out.println(logMessage);
		}
	}
}
