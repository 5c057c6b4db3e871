package view.util;

/** An error reported to the client and the log. */
public interface ErrorInfo extends LoggableMessage {
}
