package ji.ce;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Content engine connection settings from a WcmApiConfig.properties file: the JAAS stanza
 * (jaasConfigurationName) and the engine uri (RemoteServerUrl).
 */
public class CeConfig {
	private final Properties props = new Properties();

	/**
	 * Reads the file; when it does not exist, the file of the same name in the configuration
	 * directory (if one is given).
	 */
	public static CeConfig load(String file, String configurationDirectory) throws IOException {
		File f = file == null ? null : new File(file);
		if ((f == null || !f.isFile()) && configurationDirectory != null)
			f = new File(configurationDirectory, f == null ? "WcmApiConfig.properties" : f.getName());
		if (f == null || !f.isFile())
			throw new FileNotFoundException(file);
		CeConfig config = new CeConfig();
		InputStream in = new FileInputStream(f);
		try {
			config.props.load(in);
		} finally {
			in.close();
		}
		return config;
	}

	public String getStanza() {
		return value("jaasConfigurationName");
	}

	public String getUri() {
		return value("RemoteServerUrl");
	}

	private String value(String key) {
		String v = props.getProperty(key);
		return v == null || v.trim().length() == 0 ? null : v.trim();
	}
}
