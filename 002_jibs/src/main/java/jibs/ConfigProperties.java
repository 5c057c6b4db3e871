package jibs;

import java.io.InputStream;
import java.util.Properties;

/**
 * Writes go to the wrapped Properties if it is non-null, else to the delegate.
 */
public class ConfigProperties {
	private Properties properties;
	private OrderedProperties delegate;
	
	public ConfigProperties(Properties properties) {
		this.properties = properties;
		this.delegate = null;
	}

	/**
     * Load the properties from a stream.
     * @param in the stream to load
     */
    public void loadStream(InputStream in) throws Exception {
		// The constructor always leaves delegate null, so with null properties these calls do
		// nothing.
		if (properties != null) properties.load(in);
		else if (delegate != null) delegate.load(in);
    }

    /**
     * Put a property.
     * @param name the property name
     * @param value the property value
     */
	public void setProperty(String name, String value) {
		if (properties != null)
			properties.setProperty(name, value);
		else if (delegate != null)
			delegate.setProperty(name, value);
	}
}
