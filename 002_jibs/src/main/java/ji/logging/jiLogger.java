package ji.logging;

/**
 * A named logger: the servlets, repositories and decoders write their messages through it.
 */
public interface jiLogger {
    void log(String message);

    void log(String message, Throwable throwable);
}
