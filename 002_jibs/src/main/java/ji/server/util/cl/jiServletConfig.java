package ji.server.util.cl;

import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import jibs.StringUtil;

/** properties based servlet config */
public class jiServletConfig implements ServletConfig 
{
	// the local properties - which take precedence over default viewspace properties
	private Properties params ;
	
	// the servlet context
	private ServletContext servletContext ; 
	
	// the default viewspace properties
	private Properties parentProperties ;
	
	// the viewspace function this object represents, e.g. "navigator"
	private String functionName ;
	/**
	 * Holds name.function when a function name is set, e.g. "viewer.navigator".
	 */
	private String servletName; 
	
	/**
	 * True only when built from a hosting ServletConfig.
	 */
	private boolean hosted ;
	
	
	public jiServletConfig( Properties inparams, String name, String funcName, ServletContext servletContext, Properties parentProperties)
	{
		// Unhosted: parentProperties is copied into params, so it must not be null.
		this( inparams, name, funcName, (ServletConfig) null, servletContext, parentProperties ) ;
	}
	
	public jiServletConfig( String fn, ServletConfig cfg, Properties parent )
	{
		// Hosted: cfg must not be null. Its init parameters are copied instead of the parent
		// properties.
		this( null, cfg.getServletName(), fn, cfg, cfg.getServletContext(), parent ) ; 
	}
	
	/**
	 * 
	 * copies the parent properties, or the servlet init parameters when a
	 * ServletConfig is given, into the local properties with lower case keys
	 * 
	 * @param inparams the properties passed in to the constructor
	 * @param name the servlet name
	 * @param funcName the function name
	 * @param cfg the hosting servlet config, or null
	 * @param servletContext the servlet CONTEXT object
	 * @param parentProperties the default viewspace properties
	 */
	private jiServletConfig( Properties inparams, String name, String funcName, ServletConfig cfg, ServletContext servletContext, Properties parentProperties)
	{
		this.hosted = ( cfg != null ) ;
		this.functionName = funcName ;
		this.parentProperties = parentProperties ;
		
		// A given inparams is written into directly, so the caller's object gains the lower-cased
		// local names alongside its own keys.
		if( inparams == null )
			this.params = new Properties() ; // represent any servlet initparams to this config
		else
			this.params = inparams ;
		
		if( cfg == null )
		{
			// Each key is stored under its lower-cased local name. Keys mapping to the same name
			// overwrite each other.
			for( Enumeration enm = parentProperties.keys() ; enm.hasMoreElements() ; )
			{
				String key = (String) enm.nextElement() ;
				String toKey = jiPropertyBaseUtil.getLocalParamName( key, functionName ) ;

				// force lower case
				this.params.setProperty(StringUtil.toLowerCase( toKey ), parentProperties.getProperty(key)) ;
			}
		}
		else
		{
			for (Enumeration enm = cfg.getInitParameterNames(); enm.hasMoreElements() ;)
			{
				String key = (String) enm.nextElement();
				// Null names and values are skipped, since Properties cannot hold null.
				if( key == null )
					continue ;
				
				String value = cfg.getInitParameter(key) ;
				
				if( value == null )
					continue ;
				
				String toKey = jiPropertyBaseUtil.getLocalParamName(key, functionName) ;
				
				// force lower case
				this.params.setProperty(StringUtil.toLowerCase( toKey) , value) ;
			}
		}
		
		this.servletContext = servletContext ;
		
		this.servletName = name;
		if (funcName!=null) {
			// A null name gives "null." followed by the function name.
			this.servletName = name+"."+funcName;
		}
		
		this.parentProperties = parentProperties ;
	}

	public boolean isHosted() 
	{
		return hosted ;
	}

	/**
	 * look up the parameter, first prefixed with the function name and a slash
	 * or dot, then unprefixed in the local properties, then in the parent
	 * properties
	 */
	public String getInitParameter(String param) 
	{
		// Lookup order for function "navigator" and parameter "x": navigator/x, navigator.x, then
		// x in params, then x in the parent. Every lookup lower-cases the name first.
		String returnParam = null ;
		
		if( functionName != null )
		{
			returnParam = jiPropertyBaseUtil.getString(params, functionName + "/" + param, null);
			if( returnParam == null )
				returnParam = jiPropertyBaseUtil.getString(params, functionName + "." + param, null) ;		
		}
		
		if (returnParam == null) 
		{
			returnParam = jiPropertyBaseUtil.getString(params, param, null) ;
			if( returnParam == null )
			{
				returnParam = jiPropertyBaseUtil.getString(parentProperties, param, null ) ;
			}
		}

		return returnParam;
	}

	public Enumeration getInitParameterNames() 
	{
		// Lists the local property keys, which include the lower-cased local names added at
		// construction.
		return this.params.keys() ;
	}

	public ServletContext getServletContext() 
	{
		return this.servletContext;
	}

	public String getServletName() 
	{
		return this.servletName ;
	}

	public String getFunctionName() 
	{
		return functionName ;
	}

	/**
	 * 
	 * @return the default viewspace properties
	 */
	public Properties getParentProperties() 
	{
		return parentProperties ;
	}
	
}
