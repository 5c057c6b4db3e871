/*
 * Gives callers one way to read init parameters from either a filter or a servlet configuration,
 * and carries a strict flag fixed at construction. Each lookup asks the filter config first, then
 * the servlet config, and returns null when neither is held.
 */
package ji.server.util;

import java.util.Enumeration;

import javax.servlet.FilterConfig;
import javax.servlet.ServletConfig;

/**
   This class wraps around a FilterConfig or ServletConfig object
 */
public class ConfigWrapper
{
   private FilterConfig  filterConfig  = null;
   private ServletConfig servletConfig = null;
   private boolean strict = false;
   
   public ConfigWrapper( ServletConfig servletConfig, boolean strict )
   {
      this.filterConfig = null;
      this.servletConfig = servletConfig;
      this.strict = strict;
   }
   
   /**
    * A parameter the container does not know comes back as null, the same as when no config is
    * held, so callers cannot tell the two cases apart.
    */
   public final String getInitParameter( String name )
   {
      if ( filterConfig != null )
         return filterConfig.getInitParameter( name );
      else
         if ( servletConfig != null )
            return servletConfig.getInitParameter( name );
         else
            return null;
   }

   public final Enumeration getInitParameterNames()
   {
      if ( filterConfig != null )
         return filterConfig.getInitParameterNames();
      else
         if ( servletConfig != null )
            return servletConfig.getInitParameterNames();
         else
            return null;
   }
   
   public boolean isStrict()
   {
      return strict;
   }
}
