/*
 * Serves "daejaservlet" URLs by passing them to in-process servlets instead of the network. The
 * register methods put servlets and pending request/response pairs into two static synchronized
 * maps. openConnection looks up both from the URL and wraps them in a ServletHttpURLConnection.
 * Both must be registered before the URL is opened, and entries stay until the unregister methods
 * remove them.
 */
package ji.server.protocol.daejaservlet;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.server.control.ModuleRequestHandler;
import ji.server.http.ServletHttpURLConnection;

public class Handler extends java.net.URLStreamHandler {

	public static final String PROTOCOL = "daejaservlet";

	private static final boolean DEBUG = false;

	/**
	 * Servlets are keyed by "<host>/<servlet id>" and requests by "<servlet id>/<request id>".
	 * Both maps are shared by all threads.
	 */
	private static Map servletsRegistered = Collections.synchronizedMap( new HashMap() );
	private static Map requestsRegistered = Collections.synchronizedMap( new HashMap() );

	public static void registerServlet(String path, HttpServlet servlet)  {
		servletsRegistered.put(path, servlet);
	}

	public static HttpServlet getServlet(String path)  {
		return (HttpServlet)servletsRegistered.get(path);
	}

	/**
	 * Returns null when nothing is registered under path, or when the registered servlet is not a
	 * ModuleRequestHandler.
	 */
	public static ModuleRequestHandler getMultipartHandlerServlet(String path)  {
		Object servlet  = servletsRegistered.get(path);
		if(servlet instanceof ModuleRequestHandler){
			return (ModuleRequestHandler)servlet;
		}
		return null;
	}
	
	public static HttpServlet unRegisterServlet(String path)  {
		return (HttpServlet)servletsRegistered.remove(path);
	}

	public static void registerRequest(String path, HttpServletRequest req, HttpServletResponse resp)  {
		requestsRegistered.put(path,new PendingRequest(req,resp));
	}

	// id is "<servlet id>/<request id>", as taken from the URL path in openConnection
	public static void unRegisterRequest(String id)  {

		if (id == null)
			return;

		requestsRegistered.remove(id);
	}	


	/**
	 * opens connection
	 */
	protected URLConnection openConnection(URL u)  throws IOException {

		HttpServletRequest req = null;
		HttpServletResponse resp = null;
		HttpServlet servlet = null;

		String protocol = u.getProtocol();
		String serverId = null, requestId = null, serverIdString = null, requestIdString = null;
		StringTokenizer st = new StringTokenizer(u.getPath(),"/");

		if(st.hasMoreTokens())
			serverId = st.nextToken();

		if(st.hasMoreTokens())
			requestId = st.nextToken();

		if (serverId == null) serverIdString = "error"; else serverIdString = u.getHost() + "/" + serverId;
		if (requestId == null) requestIdString = "error"; else requestIdString = serverId + "/" + requestId;


		if (!(PROTOCOL.equals(protocol)) || !servletsRegistered.containsKey(serverIdString) || !requestsRegistered.containsKey(requestIdString)) {

			// nothing registered for this URL - report what is missing
			StringBuffer sb = new StringBuffer("Invalid URL:  ");
			// Records whether a reason is already in the message, so that each later reason is put
			// after "; ".
			boolean hack = false;

			if (!(PROTOCOL.equals(protocol))) {
				sb.append("invalid protocol " + protocol);
				hack = true;;
			}

			if (!servletsRegistered.containsKey(serverIdString)) {
				if (hack) sb.append("; ");
				hack = true;
				sb.append("servlet not registerd - " + serverIdString);

			}

			if (!requestsRegistered.containsKey(requestIdString)) {
				if (hack) sb.append("; ");
				hack = true;
				sb.append("request not registered - " + requestIdString);

			}

			throw new IOException(sb.toString());

		}


		servlet = (HttpServlet)servletsRegistered.get(serverIdString);
		PendingRequest pr = (PendingRequest)requestsRegistered.get(requestIdString);


		// The pending entry is read but not removed, so the same URL can be opened again until
		// unRegisterRequest is called.
		return new ServletHttpURLConnection(servlet, pr.request, pr.response, u);



	} // openConnection

	private static class PendingRequest  {
		HttpServletRequest request;
		HttpServletResponse response;

		PendingRequest(HttpServletRequest request, HttpServletResponse response) {
			this.request = request;
			this.response = response;
		}
	}


} // Handler
