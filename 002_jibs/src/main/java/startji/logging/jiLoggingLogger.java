package startji.logging;

/**
 * Receives the messages of the trace set-up (jiLoggingPropertyInitialisation).
 */
public interface jiLoggingLogger {
    void log(String message);

    void log(String message, Throwable throwable);
}
