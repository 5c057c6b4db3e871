package ji.document.flags;

import ji.document.DocumentFlags;
import ji.document.settings.PropertyAccessor;

/** A named document flag (parameter) with its default value. */
public class FlagDefinition implements PropertyAccessor {

	private final String name;
	private final String defaultValue;

	public FlagDefinition(String name, String defaultValue) {
		this.name = name;
		this.defaultValue = defaultValue;
	}

	public String getName() {
		return name;
	}

	public String getDefault() {
		return defaultValue;
	}

	public String getValue(DocumentFlags config) {
		return config == null ? defaultValue : config.getValue(this);
	}

	/** "true", "yes", "on" and "1" (any case) are set; null falls back to the default. */
	public boolean toBoolean(String value) {
		if (value == null) {
			value = defaultValue;
		}
		if (value == null) {
			return false;
		}
		value = value.trim().toLowerCase();
		return value.equals("true") || value.equals("yes") || value.equals("on") || value.equals("1");
	}

	/** The value as a number; an unreadable value gives the default, or 0. */
	public int toInt(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (RuntimeException e) {
			return value == defaultValue || defaultValue == null ? 0 : toInt(defaultValue);
		}
	}

	public String toString() {
		return name;
	}
}
