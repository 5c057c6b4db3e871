package startji.logging;

/**
 * Where the messages of one log name go (a file log, standard output, a burner's status writer).
 */
public interface jiLogWriter {
    void logStackTrace(Throwable throwable);

    void logText(String text);

    /** true when jiLogManager is to put the time and the log name before each text */
    boolean createFormattedMessage();
}
