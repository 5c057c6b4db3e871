/*
 * A message's one-line log text; ErrorMessage builds it from number, arguments and text.
 */
package view.util;

public interface LoggableMessage {

	String getLogMessage();
}
