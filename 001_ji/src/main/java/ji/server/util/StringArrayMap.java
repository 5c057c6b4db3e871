package ji.server.util;

import java.util.HashMap;
import java.util.Iterator;

/**
* Map where each key holds an array of string values.
*/
public class StringArrayMap
{
    /**
     * Each key maps to a String[]; setValues can store a null or empty array, so readers must
     * allow for both.
     */
    private HashMap map = new HashMap();

    /**
    * Tests for a value in key-value pair.
    * @param key Key to retrieved value against.
    * @param value Value to look for.
    * @return True if key and value pair exist, false otherwise.
    */
    public boolean containsEntry(String key, String value)
    {
       boolean ret = false;

       // A null value is never reported as present, even when the array holds a null element.
       if (value != null && map.containsKey(key))
       {
          String[] values = (String[])map.get(key);
          if (values == null)
             return ret; // false
          for (int i = 0; i < values.length; i++)
          {
             if (value.equals(values[i]))
                return true;
          }
       }
       return ret;
    }

    /**
    * Adds a value to key if the key exists, otherwise adds the key-value pair.
    * @param key Key to add value to.
    * @param value Single value to be added to array.
    */
    public void addValue(String key, String value)
    {
       // A missing key and a key mapped to a null array both give null here, so either way the key
       // ends up with a one-element array.
       String values[] = getValues(key);
       if (values == null)
          putSingle(key, value);
       else
       {
          // Appending copies into a new array one longer, e.g. {"a","b"} plus "c" gives
          // {"a","b","c"}. The old array is left unmodified, so arrays returned earlier by
          // getValues keep their contents.
          String newValues[] = new String[values.length + 1];
          int i = 0;
          for (; i < values.length; i++)
             newValues[i] = values[i];
          newValues[i] = value;
          setValues(key, newValues);
       }
    }

    public void putSingle(String key, String value)
    {
       map.put(key, new String[]{value});
    }

    /**
    * Sets values for a key overwriting any value(s) currently associated with that key.
    * @param key Key to associate value(s) with.
    * @param values String array of values to associate.
    */
    public void setValues(String key, String values[])
    {
       map.put(key, values);
    }

    /**
    * Return first value associated with key.
    * @param key Key to get first value for.
    * @return First value for specified key, or empty string if none.
    */
    public String getFirst(String key)
    {
       String s = "";
       if (map.containsKey(key))
       {
          String[] values = (String[])map.get(key);
          // A missing key, null array, empty array or null first element all give "" rather than
          // null.
          if (values != null && values.length > 0 && values[0] != null)
             s = values[0];
       }
       return s;
    }
  
    /**
    * Return values associated with key as String array.
    * @param key Key to get values for.
    * @return Values associated with key, or null if none exist.
    */
    public String[] getValues(String key)
    {
       return (String[])map.get(key);
    }

    /**
    * Return true if the specified key exists (could be an empty array)
    * @param key Key to test for.
    * @return True if key exists, false otherwise.
    */
    public boolean containsKey(String key)
    {
       return map.containsKey(key);
    }

    /**
    * Return iterator across keys.
    * @return Iterator across keys.
    */
    public Iterator keyIterator()
    {
       return map.keySet().iterator();
    }
 }
