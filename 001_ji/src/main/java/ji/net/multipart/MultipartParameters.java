package ji.net.multipart;

import java.util.Properties;

import view.util.BurnParameters;
import view.util.Environment;

/**
 * The form fields and parts of a parsed body, by name.
 */
public class MultipartParameters {

	private final MultipartData data;

	MultipartParameters(MultipartData data) {
		this.data = data;
	}

	public String getParameter(String name) {
		return data.getValue(name);
	}

	/** The first part of that name, field or file, or null. */
	public BodyPart getPart(String name) {
		for (PartHeader p : data.getParts()) {
			if (name.equals(p.getName())) {
				return p;
			}
		}
		return null;
	}

	/** The form fields (the first value of each name). */
	private Properties toProperties() {
		Properties props = new Properties();
		for (PartHeader p : data.getParts()) {
			if (p.getText() != null && p.getName() != null && !props.containsKey(p.getName())) {
				props.setProperty(p.getName(), p.getText());
			}
		}
		return props;
	}

	/** The form fields by name, less those that route the request (module, op, accept). */
	public Environment getEnvironment() {
		Environment env = new Environment();
		env.putAll(toProperties());
		env.keySet().removeAll(java.util.Arrays.asList("module", "op", "accept"));
		return env;
	}

	public BurnParameters getBurnParameters() {
		return new BurnParameters(toProperties());
	}
}
