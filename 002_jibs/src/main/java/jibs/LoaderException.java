package jibs;

/**
 * Exceptions passed to a {@code LogSink} are wrapped in a LoaderException.
 */
public class LoaderException extends Exception
    {
    /** Wrap the given throwable. */

    public LoaderException(Throwable th)
        {
        // The cause can be null when a logger is called with a null throwable.
        super(th);
        }
    }
