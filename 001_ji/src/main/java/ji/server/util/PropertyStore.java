package ji.server.util;

import java.io.InputStream;
import java.util.Properties;

import view.util.ConfigStore;

/**
* Generic class allowing loading of key-value pairs from an input stream.
* Allows the key-value pairs to be stored directly within a Properties class,
* or within a ConfigStore.
*/
public class PropertyStore
{
   private Properties properties;
   /**
    * The only constructor sets this to null, so every call goes to properties when it is non-null.
    */
   private ConfigStore fallbackStore;

   /**
   * Constructor using a properties object.
   * @param properties Properties object to store properties in.
   */
   public PropertyStore (Properties properties)
   {
      this.properties = properties;
      this.fallbackStore = null;
   }

   /**
   * Loads properties from the input stream.
   * @param inStream Input stream to retrieve properties from.
   */
   public void loadFrom(InputStream inStream) throws Exception
   {
      // properties takes precedence. With both null, loading and setEntry do nothing.
      // Properties.load does not close the stream, so the caller keeps ownership of it.
      if (properties != null)
         properties.load(inStream);
      else
      if (fallbackStore != null)
         fallbackStore.load(inStream);
   }

   /**
   * Puts entry into map.
   * @param key Key of entry to be added.
   * @param value Value of entry to be added.
   */
   public void setEntry(String key, String value)
   {
      // Properties.setProperty throws on a null key or value.
      if (properties != null)
         properties.setProperty(key, value);
      else
      if (fallbackStore != null)
         fallbackStore.put(key, value);
   }
}
