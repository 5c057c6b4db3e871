package ji.streamer.client;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import app.streamer.servlet.AbstractStreamerServlet;
import app.streamer.servlet.PageServlet;
import ji.net.RequestException;

/**
 * Makes the request context of a streamer request: a PageServlet that resolves the request type
 * from the parameters, logging through the servlet.
 */
public class RequestContextFactory
{
	private final AbstractStreamerServlet servlet;
	private final Properties properties;

	public RequestContextFactory(int maxThreads, AbstractStreamerServlet servlet, Properties properties, String name)
	{
		this.servlet = servlet;
		this.properties = properties;
	}

	public RequestContext createClient(String documentId, HttpServletRequest request, HttpServletResponse response)
		throws RequestException
	{
		return new PageServlet(request, response, documentId, servlet, properties);
	}
}
