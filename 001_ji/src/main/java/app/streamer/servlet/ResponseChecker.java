package app.streamer.servlet;

import java.io.IOException;
import java.net.HttpURLConnection;

import ji.logging.jiLogger;

import startji.logging.jiLogManager;

public class ResponseChecker
{
	/**
	 * Every status except 200 ends in an exception. A redirect to the sign-in resource throws
	 * AccessControlException and any other redirect throws IOException. 400 and 404 throw
	 * FileNotFoundException, 403 throws AccessControlException, and every other code throws
	 * IOException.
	 */
	public static void checkResponse(CookieHttpClient response, jiLogger log, String signInResource, String filename, String uniqueID)
		throws IOException, java.security.AccessControlException
	{
		switch (response.getStatusCode())
		{

		//No problems, response is good, so leave!
		case HttpURLConnection.HTTP_OK:
			return;

		//This response code means the client should be redirected elsewhere.
		case HttpURLConnection.HTTP_MOVED_PERM:
		case HttpURLConnection.HTTP_MOVED_TEMP:
			String redirLocation = response.getLocation();
			if (redirLocation != null)
			{
				logIfTracing(log, filename + ".  We have been redirected via response " + response.getStatusCode() + " to " + redirLocation + uniqueID);
				//If we are redirected to the sign-in page, this indicates the user has not authenticated properly.
				if (signInResource != null)
				{
					// This is a substring match, so any location containing signInResource counts
					// as the sign-in page. A miss is only logged, and the redirect then ends in
					// the IOException below.
					if (redirLocation.indexOf(signInResource) <= -1)
					{
						logIfTracing(log, filename + ".  Cannot find URL configured for \"signInResource\"" + uniqueID);
					}
					else
					{
						//User is unauthenticated
						throw new java.security.AccessControlException("User is currently logged out.");
					}
				}
				else
				{
					logIfTracing(log, filename + ".  Redirect occurred but no \"signInResource\" configuration supplied." + uniqueID);
				}
			}
			else
			{
				logIfTracing(log, filename + ".  We have been redirected via response " + response.getStatusCode() + " to an unknown location");
			}
			//Dumping the error response from the server may help explain the problem.
			if (jiLogManager.isTrace(24))
				logIfTracing(log, "Server response: " + response.getErrorBody());
			throw new java.io.IOException("Cannot process redirect." + uniqueID);

		//Status code 400 appears to indicate a "Bad Request"
		case HttpURLConnection.HTTP_BAD_REQUEST:
			logIfTracing(log, "Bad request.");
			if (jiLogManager.isTrace(24))
				logIfTracing(log, "Server response: " + response.getErrorBody());
			throw new java.io.FileNotFoundException("Invalid request.");

		//A status code of 403 means we have been forbidden, i.e. access denied.
		case HttpURLConnection.HTTP_FORBIDDEN:
			//Differentiate between no cookies supplied, or cookies supplied that don't grant access
			String errMsg = "Access denied.";
			// The message tells apart a request that sent no cookies from one whose cookies did
			// not grant access.
			if (!response.hasCookies())
			{
				errMsg = "Access denied (no cookies supplied).";
			}
			if (jiLogManager.isTrace(24))
				logIfTracing(log, "Server response: " + response.getErrorBody());
			throw new java.security.AccessControlException(errMsg);

		//Not found means we get a FileNotFoundException!
		case HttpURLConnection.HTTP_NOT_FOUND:
			logIfTracing(log, "File not found in repository. Cookies on request: " + response.hasCookies());
			if (jiLogManager.isTrace(24))
				logIfTracing(log, "Server response: " + response.getErrorBody());
			throw new java.io.FileNotFoundException("File not found in repository.");

		//We received a response code that we can't handle specifically, so we'll treat as an IOException 
		default:
			if (jiLogManager.isTrace(24))
				logIfTracing(log, "Server response: " + response.getErrorBody());
			throw new java.io.IOException("Server response code: " + response.getStatusCode());
		}
	}

	private static void logIfTracing(jiLogger log, String msg)
	{
		// Trace level 24 gates every message here, and a null logger silently drops the message.
		if (log != null && jiLogManager.isTrace(24))
		{
			log.log(msg);
		}
	}
}
