package jibs;

/**
 * Exception reported if there is a problem during start up.
 */
public class StartupException extends Exception
    {
    /**
     * Create a StartupException with the given message text.
     *
     * @param message the text associated with the exception.
     */
    public StartupException(String message)
        {
        // With no serialVersionUID, Java computes one from the class.
        super(message);
        }
    }
