package view.util;

/** A configuration fault with its cause (ji.server.util.ConfigurationException carries only a message). */
public class ConfigurationException extends ji.server.util.ConfigurationException {

	public ConfigurationException(String message, Exception cause) {
		super(message);
		initCause(cause);
	}
}
