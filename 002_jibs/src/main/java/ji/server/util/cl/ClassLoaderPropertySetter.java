package ji.server.util.cl;

import java.util.Properties;

/**
 * sets properties, the working path and the config directory context key
 * onto an implementing object.
 */
public interface ClassLoaderPropertySetter 
{
	void setProperties( Properties props ) ;
	void setWorkingPath( String path ) ;
	void setConfigDirContextKey( String key ) ;

}
