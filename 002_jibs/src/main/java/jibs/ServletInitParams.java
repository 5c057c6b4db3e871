package jibs;

import java.util.Enumeration;

import javax.servlet.FilterConfig;
import javax.servlet.ServletConfig;

/**
 * Lookups prefer filterConfig, then servletConfig; with neither set they return null.
 */
public class ServletInitParams {
	private FilterConfig filterConfig = null;
	private ServletConfig servletConfig = null;
	private boolean filterMode = false;
	
    /**
     * Create init parameters backed by a servlet config
     * @param param the servlet config instance
     * @param filterMode indicates a filter specific init
     */
    public ServletInitParams(ServletConfig param, boolean filterMode) {
    	filterConfig = null;
    	servletConfig = param;
    	// filterMode is only reported by isFilter and does not change where parameters are read.
    	this.filterMode = filterMode;
    }

    /**
     * Get an init parameter
     * @param param the parameter name
     * @return the parameter value
     */
    public final String getInitParameter(String param) {
	    if (filterConfig != null) {
	    	return filterConfig.getInitParameter(param);
	    } else if (servletConfig != null) {
	    	return servletConfig.getInitParameter(param);
	    }
	    return null;
    }

    /**
     * Get the init parameter names
     * @return the parameter names
     */
    public final Enumeration getInitParameterNames() {
	    if (filterConfig != null) {
	    	return filterConfig.getInitParameterNames();
	    } else if (servletConfig != null) {
	    	return servletConfig.getInitParameterNames();
	    }
	    return null;
    }

    /**
     * Indicates whether or not this was a filter specific init
     * @return true for filters
     */
    public boolean isFilter() {
		return filterMode;
	}
}
