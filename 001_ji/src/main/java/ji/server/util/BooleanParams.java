/*
 * Reads and writes boolean flags in a raw Map whose values may be single objects or String arrays,
 * as in a servlet parameter map, and writes them back as the strings "true" or "false".
 */
package ji.server.util;

import java.util.Map;

import view.util.BoolParser;

public class BooleanParams
{
   public static final boolean getBooleanParam( Map map, Object key, boolean def )
   {
      Object value = map.get( key );

      if ( value != null )
      {
         if ( !( value instanceof String[] ))
            return BoolParser.parseBoolean( value.toString(), false );
         else
         {
            // For a String array only the first element is parsed; an empty array falls through to
            // def.
            Object oArray[] = (Object[])value;
            if ( oArray.length > 0 )
               return BoolParser.parseBoolean( (String)oArray[0], false );
         }
      }
      return def;
   }
   
   public static final void setBooleanParam( Map map, Object key, boolean value )
   {
      map.put( key, value ? "true" : "false" );
   }
}
