package view.util;

/** jibs.NameValuePair, also built from a separate name and value. */
public class NameValuePair extends jibs.NameValuePair {

	public NameValuePair(String nameValue) {
		super(nameValue);
	}

	/** The name must not hold "="; the value may. */
	public NameValuePair(String name, String value) {
		super(name + "=" + value);
	}
}
