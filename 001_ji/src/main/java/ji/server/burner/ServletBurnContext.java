package ji.server.burner;

import javax.servlet.ServletContext;

/**
 * For burn jobs initiated from the burner servlet, this holds the servlet context
 * and context path.
 */

public class ServletBurnContext implements BurnMarker {
    /**
     * Both values are stored as passed and returned unchanged by the getters. Null is accepted for
     * either.
     */
    private ServletContext servletContext;
    private String contextPath;

    /**
     * Construct with servlet context and attributes
     * @param servletContext Servlet context reference
     * @param contextPath Context path of the servlet context.
     */
    
    public ServletBurnContext( ServletContext servletContext, String contextPath) {
	this.servletContext = servletContext;
	this.contextPath = contextPath;
    }

    public ServletContext getServletContext() {
	return servletContext;
    }

    public String getContextPath() {
	return contextPath;
    }
}
