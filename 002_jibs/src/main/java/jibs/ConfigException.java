package jibs;

/**
 * Exception reported if there is a problem with the configuration.
 */
public class ConfigException extends Exception
	{
	/**
	 * A fixed value keeps serialized instances compatible when the class changes.
	 */
	private static final long serialVersionUID = -500727349239249358L;
    
    /**
     * Create a ConfigException with the given message text.
     *
     * @param message the text associated with the exception.
     */
    public ConfigException(String message)
        {
        super(message);
        }
	}
