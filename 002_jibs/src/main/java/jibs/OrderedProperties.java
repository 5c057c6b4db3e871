package jibs;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * <code>OrderedProperties</code> is an implementation of a
 * list of java properties that remembers the order of its keys.<br>
 * This class allows properties of the form key=value and
 * key = value<br>
 * <p>
 * Hashtable keys can be case sensitive or case insensitive.
 * The default is to be case insensitive.<br>
 * case insensitivity is accomplished by normalising the keys to
 * lower case prior to referencing the hashtable<br>
 *
 */
public class OrderedProperties
extends Hashtable
{

   private static final long serialVersionUID = 1149967810542490114L;
   
   /**
    * Keys are stored lower-cased unless caseSensitive is set.
    */
   private boolean caseSensitive;
   private boolean strict;
   private int keyCount;
   /**
    * keyOrder holds normalized keys in first-insertion order. Only the first keyCount slots are
    * used, and the rest are null.
    */
   private String keyOrder[] = new String[0];

   /**
    * Hook called after trimming and before the comment check, so an override can turn a line into
    * a comment or a blank.
    */
   protected String preprocessLine(String line)
   throws Exception
   {
      // mechanism for pre-processing strings after reading and trimming, but before
      // treating as properties entries
      return line;
   }

   /**
    * Load a list of <key, value> pairs
    *
    * @param in	input stream containing key, value pairs
    * @return the list of duplicate, missing or invalid entries, or null if none
    * @throws Exception when invalid pairs are encountered and errors
    *                   have been set to be strict
    */
   public String load(InputStream in)
   throws Exception
   {
      // Collects invalid lines, duplicates and missing values into one report.
      StringBuffer dupeKeys = null;
      boolean invalidInput = false;
      String nextLine, key, value;
      key = value = null;

      // create buffered reader to process property pairs
      BufferedReader reader = null;
      try                                 
      {
         // put stream in buffered reader
         // treat all input as ISO 8859-1 Latin
         reader = new BufferedReader(new InputStreamReader(in, "ISO8859_1"));

         // Unlike java.util.Properties, there is no escape processing, and only "=" separates key
         // and value. ":" and whitespace do not.
         while ((nextLine = reader.readLine()) != null)
         {
            // trim potential leading and trailing white space
            nextLine = nextLine.trim();

            // allows overriding subclasses to pre-process this line
            nextLine = preprocessLine(nextLine);

            // treat # and ! as comment lines
            if (nextLine.startsWith("#") || nextLine.startsWith("!") || nextLine.length() == 0)
               continue;

            // read to end of valid line, meaning,
            // keep reading until the next line does NOT end with a \,
            // then append this last line
            while (nextLine.endsWith("\\"))
            {
               // get the line, without the trailing backslash
               nextLine = nextLine.substring(0, nextLine.length()-1);
               
               // read the next line, abort if null
               String readAgain = reader.readLine();
               // If the stream ends after a trailing backslash, the line is kept without the
               // backslash. Continuation lines are trimmed, so "a=b \" followed by "  c" gives
               // "a=b c".
               if (readAgain == null)
                  break;
               
               // trim potential leading and trailing white space
               readAgain = readAgain.trim();

               // append the next line
               nextLine += readAgain;
            }

            // parse the key value pairs
            nextLine = nextLine.trim();
            // The split is at the first "=", so "url=a=b" gives key "url" and value "a=b".
            int position = nextLine.indexOf("=");

            // record line with missing equals sign in error list and continue
            if (position == -1)
            {
               if (dupeKeys == null)
                  dupeKeys = new StringBuffer();
               dupeKeys.append("invalid input:  ").append(nextLine).append("\n");
               // Only a missing "=" counts as invalid input in strict mode.
               invalidInput = true;
               continue;
            }

            // extract the key
            key = nextLine.substring(0, position).trim();

            // extract value if present
            if (nextLine.length() > position)
               value = nextLine.substring(position + 1).trim();

            // recored duplicate keys without overwriting the first occurrence
            if (containsProperty(key))
            {
               if (dupeKeys == null)
                  dupeKeys = new StringBuffer();
               dupeKeys.append("\tduplicate parameter - ").append(key).append("=").append(value).append("\n");
            }
            else if (value == null || "".equals(value))
            {
               if (dupeKeys == null)
                  dupeKeys = new StringBuffer();
               dupeKeys.append("\tmissing value - ").append(key).append("=").append(value).append("\n");
            }
            else
            {
               setProperty(key, value);
            }
         }
      }      
      finally
      {
         if (reader != null)
            reader.close();
      }

      // Strict mode throws only for lines without "=". Duplicates and empty values are only
      // reported.
      if (strict && invalidInput)
         throw new IllegalArgumentException(dupeKeys.toString());
      // Returns null when the input had no problems at all.
      return (dupeKeys == null) ? null : dupeKeys.toString();
   }

   /**
    * Retrieve the value of a previous set property
    *
    * @param key	the key to retrieve
    */
   public String getProperty(String key)
   {
      return (key == null) ? null :
         (String)super.get((caseSensitive ? key : StringUtil.toLowerCase(key)));
   }

   /**
    * Add a value to the properties map.
    * If the key already exists, the value is replaced and the old
    * value is returned.
    * If the key does not exist, null is returned.
    * Passing a null value removes the key entirely
    *
    * @param key	the key to set
    * @param value	the value to set
    */
   public String setProperty(String key, String value)
   {
      Object retnValue = null;

      if (key == null)
         return null;

      // ENGLISH is used so that lower-casing does not depend on the default locale. In a Turkish
      // locale, for example, "I" would not become "i".
      String normalizedKey = caseSensitive ? key : key.toLowerCase(Locale.ENGLISH);
      // delete key if passed value is null
      if (value == null)
      {
         // The key is dropped from the order list and from the table together, keeping the two in
         // step.
         forgetKey(normalizedKey);
         return (String)super.remove(normalizedKey);
      }
      retnValue = super.put(normalizedKey, value);

      // key didn't previous exist so record it
      if (retnValue == null)
         recordKey(normalizedKey);

      return (String)retnValue;
   }
   
   
   /**
    * Indicate if a key exists already in the map
    *
    * @param key	the key to set
    */
   public boolean containsProperty(String key)
   {
      return (key == null) ? false : 
         super.containsKey((caseSensitive ? key : key.toLowerCase(Locale.ENGLISH)));
	}

   /**
    * Remove a property from the list
    *
    * @param key	The key to remove
    */
   public String removeProperty(String key)
   {
      return setProperty(key, null);
   }
   
   /**
    * Determine whether the supplied key exists.
    *
    * @param object - the key to check.
    * @return 	true if the key exists, false otherwise or if object is null.
    */
   public boolean containsKey(Object object)
   {
      return (object == null) ? false : containsProperty(object.toString());
   }

   /**
    * Add a value to the property map.
    * if the key already exists then the value is replaced and the old
    * value is returned.
    * if the key does not exist then null is returned.
    * Passing a null value removes the key entirely.
    *
    * @param key	The key to set.
    * @param value	The value to set.
    */
   public Object put(Object key, Object value)
   {
      if (key == null)
         return null;
      else if (value == null)
         return setProperty(key.toString(), null);
      else
         return setProperty(key.toString(), value.toString());
   }

   /**
    * Determine whether any key provides the supplied value.
    *
    * @param value - the candidate value.
    * @return 	true if a key provides the specified value, otherwise false.
    */
   public boolean containsValue(Object value)
   {
      // Compares against values, not keys.
      return (value == null) ? false : super.contains(value.toString());
   }

   /**
    * Retrieve the value of a previous set property.
    *
    * @param key	The key for which the associated value is to be fetched.
    */
   public Object get(Object key)
   {
      return (key == null) ? null :
         getProperty(key.toString());
   }

   /**
    * Remove an entry.
    *
    * @param key	The key for which the associated entry is to be removed.
    */
   public Object remove(Object key)
   {
      return (key == null) ? null : removeProperty(key.toString());
   }   

   /**
    * @return an enumeration of the keys in recorded order
    */
   public synchronized Enumeration keys()
   {
      // Returns a snapshot, so later changes do not affect an enumeration already handed out. Only
      // keys() follows recorded order. keySet() and entrySet() come from Hashtable.
      return new KeyEnumeration(keyOrder);
   }

   /**
    * Removes all entries and the recorded key order.
    */
   public synchronized void clear()
   {
      super.clear();
      keyOrder = new String[0];
      keyCount = 0;
   }


   class KeyEnumeration implements Enumeration
   {
      private String keys[];
      private int index;

      KeyEnumeration(String keyOrder[])
      {
         // find out how many keys we actually have
         int numKeys = 0;
         // Counting stops at the first null, which relies on the used slots being contiguous at
         // the front.
         for (int i=0; i<keyOrder.length && keyOrder[i] != null; i++)
            numKeys++;
            
         // create a new array of the correct size
         this.keys = new String[numKeys];
         System.arraycopy(keyOrder,0,keys,0,numKeys);
         
         // initialise the start of the array to be enumerated
         index = 0;
      }
   
      public boolean hasMoreElements()
      {
         return index < keys.length;
      }
   
      public Object nextElement() 
      {
         return keys[index++];
      }
   }

   private void recordKey(String key)
   {
      // expand the key array as necessary
      if (keyCount == keyOrder.length)
      {
         // Grows in steps of 10. For example, an 11th key raises the capacity from 10 to 20.
         String tmpArr[] = new String[keyOrder.length+10];
         System.arraycopy(keyOrder,0,tmpArr,0,keyOrder.length);
         keyOrder = tmpArr;
      }
      
      // add the key
      keyOrder[keyCount++] = key;
   }

   /**
    * Linear search, then shifts later keys left by one so that order is preserved.
    */
   private void forgetKey(String key)
   {
      // where we will be removing the key
      int newIndex = -1;

      // find the values index
      for (int i=0; i<keyCount; i++)
         if (key.equals(keyOrder[i]))
         {
            newIndex = i;
            break;
         }
 
      // no entry to remove       
      if (newIndex == -1)   
         return;

      // reduce key count by one
      keyCount--;
      
      // now spin around the array from this position
      for (int i=newIndex+1; i<keyOrder.length; i++)
         keyOrder[newIndex++] = keyOrder[i];

      // clear the slot freed at the end of the array
      keyOrder[keyOrder.length - 1] = null;
   }

   /**
    * Copies all of the mappings from the specified Map to this Map.
    * These mappings will replace any mappings that this Map had for
    * any of the keys currently in the specified Map.
    * Only String keys with String values are copied.
    *
    * @param t	Mappings to be stored in this map
    * @exception  NullPointerException if the t is null
    */
   public void putAll(Map t)
   {
      // only string values are copied

      // itterator, key object, and string value for puting object values into the map
      Iterator it = t.keySet().iterator();
      Object key = null;
      Object value = null;
      String strKey = null;
      
      // special reference to multi value map
      MultiValueMap multiMap = null;
      // Values from a MultiValueMap are read through getString(), so only the first value of each
      // key is copied.
      if (t instanceof MultiValueMap)
         multiMap = (MultiValueMap)t;
      
      while (it.hasNext())
      {
         // retrieve the key
         key = it.next();
         
         // continue to only put string entries across
         if (key instanceof String)
         {
            strKey = (String)key;
            
            // get entire value or just the first value as string if multi value map
            if (multiMap == null)
               value = t.get(key);
            else
               value = multiMap.getString(strKey);
            
            // put if the value is a string
            if (value instanceof String)
               put(strKey,value);
         }
      }
   }
}
