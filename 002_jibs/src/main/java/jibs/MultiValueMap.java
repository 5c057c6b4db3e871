package jibs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Represents a mapping of keys to one or more values. On top of
 * the functionality of HashMap it has been extended with
 * methods to return values as strings.
 * 
 * It can be built from a map of String or String[] values such as
 * the one provided by HttpServletRequest's getParameterMap method.
 *
 */
public class MultiValueMap 
extends HashMap
{
	/**
	 * By default, retrieving the values of a key which doesn't exist
	 * simply returns 'null'. If this is set to 
	 * true, an IllegalStateException is thrown instead.
	 */
	boolean required;

	/**
	 * If set to true, get returns only the first value stored
	 * under a key, and only the first value of each array is
	 * copied from the initial map.
	 */
	boolean singleValue;

	/**
	 * If set to false the keys in this map will be treated in 
	 * a case insensitive manner.
	 */
	boolean caseSensitive;

	/**
	 */
	private static final long serialVersionUID = -369843450429625617L;



	/**
	 * returns a multifmap based on incoming map
	 */
	public MultiValueMap(Map initialValues
			, boolean required
			, boolean singleValue
			, boolean caseSensitive)
	{
		// The flags are set before any add() call, because add() normalizes keys using
		// caseSensitive.
		this.singleValue = singleValue;
		this.required = required;
		this.caseSensitive = caseSensitive;

		Object o = null;
		if (initialValues != null)
		{
			//itterate over inital values and set
			for (Object key : initialValues.keySet())
			{
				//only copy strings
				if (key instanceof String)
				{
					//this are usually string[]
					//but they could just be 
					//set as strings
					o = initialValues.get(key);
					// Only String keys with String or String[] values are copied. Anything else is
					// dropped.
					if (o instanceof String)
						add((String)key,(String)o);
					else if (o instanceof String[])
					{
						for (String element : (String[])o)
						{
							// Null array elements are skipped. With singleValue set, only the
							// first element is examined, so {null, "x"} stores nothing.
							if (element != null)
								this.add((String)key,element);
							if (singleValue)
								break;
						} 
					}
				}         
			}      
		}
	}    

	/**
	 * create an empty muliti valued map
	 */
	public MultiValueMap()
	{
		// Defaults: not required, single value, case-sensitive keys.
		this(null,false,true,true);
	}


	/**
	 * Adds a value to the list of values for the key
	 * @param key key to store the values under
	 * @param value the value to store
	 * @param reset if set the previous values will 
	 *                       be cleared
	 */
	public void add(String key, String value, boolean reset)
	{
		// The key is normalized once here, so both the lookup and the put use the same form.
		key = normalizeKey(key);

		//find the current list of values on the key
		String thisValue[] = this.containsKey(key) ? this.getValues(key) : null; 

		//if the key hasn't been set yet or we are overwritting 
		//simply create a new single entry array
		if ((thisValue == null) || (reset == true))
		{
			//after reseting the arrays this value is the 
			//only item on the array
			thisValue = new String[] {value};
		}
		else
		{
			//create an array of existing values plus this 
			//new one
			String arrTemp[] = new String[thisValue.length+1];
			//copy old values into a new array
			System.arraycopy(thisValue
					, 0
					, arrTemp
					, 0
					, thisValue.length);
			//add new values
			arrTemp[arrTemp.length-1] = value;
			//use the bigger array
			thisValue = arrTemp;
		}
		//set the value into the map
		this.put(key, thisValue);
	}

	/**
	 * add a single values to the key (if key present 
	 * this simply adds another value)
	 * @param key Map key
	 * @param value string to add
	 */
	public void add(String key, String value)
	{
		add(key,value,false);
	}

	public String toString()
	{
		//make an iterator
		Iterator iter = keySet().iterator();

		//itterator variables
		String key = null;
		Iterator iterTemp = null;
		//used to create the list 
		StringBuffer sb = new StringBuffer();


		while (iter.hasNext())
		{
			key = (String)iter.next();
			sb.append("\n\t\t").append(key).append(" [");
			iterTemp = this.getValueIterator(key);
			if (iterTemp.hasNext())
				sb.append(iterTemp.next());
			while (iterTemp.hasNext())
				sb.append(", ").append(iterTemp.next());
			sb.append("]");
		}
		return sb.toString();
	}

	/**
	 * Keys are normalized here too, so direct puts match the lookups in add() and get().
	 */
	public Object put(Object key, Object value)
	{
		return super.put(normalizeKey(key)
				, value);
	}

	public Object get(Object key)
	{
		//normalize key
		Object value = null;
		key = normalizeKey(key);
		// With singleValue set, a stored array collapses to its first element and an empty array
		// to null. A primitive array raises IllegalArgumentException.
		if (singleValue)
		{
			//retrieve the value
			value = super.get(key);
			if (value != null)
			{
				//check if this is an array
				if (value.getClass().isArray())
				{
					//check if it is an array of objects
					if (value instanceof Object[])
					{
						//if there are more items in the array return 1st 
						Object[] valueTemp = (Object[])value;
						if (valueTemp.length > 0)
							value = valueTemp[0];
						else
							value = null;
					}
					else
						throw new IllegalArgumentException("Unsupport object type value: " 
								+ value.getClass().getName());
				}
			}
		}
		else
			value = super.get(key);
		return value;
	}    

	public final String getString(String key)
	{
		//blank return vavlue
		String ret = null;
		//retrieve value
		Object value = this.get(key);
		if (value != null)
		{
			if (value.getClass().isArray())
			{
				if ((value instanceof Object[]) == false)
					throw new IllegalArgumentException(
							"Unsupport object type value: " + 
							value.getClass().getName());
				else
				{
					if (((Object[])value).length > 0)	
						ret = ((Object[])value)[0].toString();
				}
			}
			else
				ret = value.toString();
		}
		// With required set, a missing or null value throws instead of returning null.
		if (required)
		{
			if (ret == null)
				throw new IllegalStateException("No answer provided for " + key);
		}
		return ret;
	}

	public final String[] getValues(String key)
	{
		return getValues(key,false);
	}

	public final String[] getValues(String key, boolean retnNullIfRequired)
	{
		return getValues(key,retnNullIfRequired,null);
	}    

	/**
	 * Get an array of values associated with a given
	 * key, if the value is a string and a delimiter is given,
	 * then the individual values are split.
	 * 
	 * if there is no value for the key, then a blank string is 
	 * returned (unless you use the retnNullIfRequired flag)
	 * @param key key to look for
	 * @param retnNullIfRequired if set, then a null will be 
	 *    returned for the values array if there is no value
	 *    for the key
	 * @param delimiter delimiter used to split a string value, or null
	 * 
	 * @return values of key or null
	 */
	public final String[] getValues(String key
			, boolean retnNullIfRequired
			, String delimiter)
	{
		String value[] = null;

		//defaults to empty string
		if (containsKey(key))
		{
			//retrieve the value from the array
			//it is either an array or a stirng
			Object data = this.get(key);

			// A stored String[] is returned as is, not copied, so writing to the result changes
			// the map.
			if (data instanceof String[])
				value = (String[])data;
			else if (data == null)
			{
				// A key that is present but holds null gives {""}, unless retnNullIfRequired is
				// set.
				if (!retnNullIfRequired)
					value = new String[] {""};
			}
			else
			{
				// A Collection is turned into an array, and null elements become "".
				if (data instanceof Collection)
					data = ((Collection)data).toArray();

				// since we can't cast an array of Objects to an
				// array of Strings, the array must be made of Strings, or not at all
				if (data.getClass().isArray())
				{
					if ((data instanceof String[]) == false)
					{
						if ((data instanceof Object[]) == false)
							throw new IllegalArgumentException(
									"Unsupport array type value: " 
									+ data.getClass().getName());

						Object[] values = (Object[])data;
						value = new String[values.length];
						for (int i=0; i<values.length; i++)
						{
							if (values[i] == null)
								value[i] = "";
							else
								value[i] = values[i].toString();
						}
					}
					else
					{
						value = (String[])data;
					}
				}
				else if (data instanceof String)
				{
					String val = (String)data;

					// StringTokenizer treats each character of the delimiter as a separator and
					// drops empty tokens, so "a,,b" split on "," gives {"a", "b"}.
					if (delimiter == null)
						value = new String[] {val};
					else 
					{
						//it's a delimited list
						StringTokenizer st = new StringTokenizer(val,delimiter);
						value = new String[st.countTokens()];
						int i = 0;
						while (st.hasMoreTokens())
						{
							value[i++] = st.nextToken();
						}
					}
				}
				else
					throw new IllegalArgumentException(
							"Unsupport object type value: " 
							+ data.getClass().getName());
			}
		}
		// An absent key leaves value null. With required set, that or an empty array throws.
		if (required)
		{
			if ((value == null) 
					|| (value.length == 0))

				throw new IllegalStateException("No answer provided for " + key);
		}
		return value;
	}    

	/**
	 * Never returns null. A missing key gives an empty list.
	 */
	public List getValueList(String key, String delimiter)
	{
		ArrayList ret = new ArrayList();
		String values[] = this.getValues(key,false,delimiter);
		if (values != null)
		{
			for (int i=0; i < values.length; i++)
				ret.add(values[i]);
		}
		return ret;
	}

	public List getValueList(String key)
	{
		return getValueList(key,null);
	}  

	public Iterator getValueIterator(String key)
	{
		return this.getValueList(key).iterator();
	}

	public  boolean containsKey(Object key)
	{
		return super.containsKey(normalizeKey(key));
	}

	/**
	 * keys are case sensitive or not according to 
	 * the setting when the map was created
	 */
	private final String normalizeKey(Object key)
	{
		String s = null;
		if (key != null)
		{
			if (key instanceof String)
				s = (String)key;
			else
				s = key.toString();
			// Case folding uses the JVM default locale.
			s = this.caseSensitive ? s : s.toLowerCase();
		}
		return s;
	}              
}
