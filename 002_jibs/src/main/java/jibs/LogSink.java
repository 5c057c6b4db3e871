package jibs;

import ji.logging.jiLogger;

/**
 * Where the classloader can write any debugging information and exceptions to.
 */
public interface LogSink
    {
    /**
     * Write the message to the sink.
     * @param message the text message that is to be logged.
     * @param tracing the trace flag associated with the message.
     */
    public void addLogEntry(String message, boolean tracing);

    /**
     * Adds an exception to the collection of exceptions.
     *
     * @param ex the exception that is to be logged.
     */
    public void addException(LoaderException ex);

    /**
     * Creates a jiLogger object that passes any log messages
     * to this sink.
     *
     * @param trace the trace flag passed with each message.
     * @return a {@code jiLogger} instance that will be used by this loader.
     */
    public jiLogger createLogger(boolean trace);
    }
