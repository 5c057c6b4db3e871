/*
 * Holds one key string and one value string in public mutable fields.
 */
package ji.server.annotation;

/**
 * Key/value pair utility class.
 *
 */
public class KeyValue 
{
	public String key = null;
	public String value = null;
	
	public KeyValue(String key, String value) 
	{
		this.key = key;
		this.value = value;
	}
}
