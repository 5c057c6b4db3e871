/*
 * Server exception for a configuration problem, built from a message alone.
 */
package ji.server.util;

public class ConfigurationException
	extends ji.server.ServerException {

        private static final long serialVersionUID = -500727349239249358L;
	public ConfigurationException(String msg) { super(msg, null); }
}
