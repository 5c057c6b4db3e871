package jibs;

/**
 * In jiServer a name/value pair is represented by <i>name=value</i>.
 * <code>NameValuePair</code> can identify the <i>name</i> and the <i>value</i>
 * within a given string (or null value).
 */
public class NameValuePair {

	private String name;
	private String value;


	/**
	 * Class constructor taking the name/value pair as a string.
	 */
	public NameValuePair(String nameValueStr) {
		if (nameValueStr == null) {
			this.name = null;
			this.value = null;
		}
		else {
			// The split is at the first "=", so "a=b=c" gives name "a" and value "b=c". Neither
			// part is trimmed.
			int index = nameValueStr.indexOf("=");

			// Input without "=" becomes the whole name with an empty value.
			if (index == -1) {
				this.name = nameValueStr;
				this.value = "";
			}
			else {
				this.name = nameValueStr.substring(0, index);
				index++;

				// "a=" gives an empty value rather than null.
				if (index < nameValueStr.length())
					this.value = nameValueStr.substring(index);
				else
					this.value = "";
			}
		}
	}


	/**
	 * Gets the name of this name/value pair
	 */
	public String getName() {
		return name;
	}


	/**
	 * Gets the value of this name/value pair
	 */
	public String getValue() {
		return value;
	}


	/**
	 * Obtains the string of this name/value pair.
	 */
	public String toString() {
		// Null input gives "null=null".
		return name + "=" + value;
	}
}
