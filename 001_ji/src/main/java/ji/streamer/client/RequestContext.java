package ji.streamer.client;

import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.document.datasource.DataSource;
import ji.server.response.Response;

/**
 * One client request as the servlets, repositories and pools see it.
 */
public interface RequestContext
{
	String getDocumentId();

	int getRequestType();

	HttpServletRequest getRequest();

	HttpServletResponse getResponse();

	Map getParameters();

	String getParameter(String name);

	Cookie[] getCookies();

	void setCookies(Cookie[] cookies);

	String getRemoteAddress();

	String getSessionId();

	/** The client's language (Accept-Language, else X-Client-Language). */
	String getClientLanguage();

	/** The name the request logs under. */
	String getEncoding();

	String getCodebase();

	String getClientVersion();

	String getTicket();

	String getTicketValue();

	Response getResponseWriter();

	DataSource getDataSource();

	Object getPayload();

	/** The render resolution asked for, -1 when none. */
	double getRelevance();
}
