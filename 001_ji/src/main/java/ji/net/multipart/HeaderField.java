package ji.net.multipart;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One header field of a MIME part: a name, a value and parameters, written as
 * <code>Name: value; param="v"</code>.
 */
public class HeaderField {

	private final String name;
	private final String value;
	private final Map<String, String> parameters = new LinkedHashMap<String, String>();

	public HeaderField(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	/** Sets a parameter; a null value removes it. */
	public void setParameter(String param, String paramValue) {
		if (paramValue == null) {
			parameters.remove(param);
		} else {
			parameters.put(param, paramValue);
		}
	}

	/** The value with its parameters, as written after the colon. */
	public String getValue() {
		StringBuilder sb = new StringBuilder(value == null ? "" : value);
		for (Map.Entry<String, String> p : parameters.entrySet()) {
			sb.append("; ").append(p.getKey()).append("=\"")
					.append(p.getValue().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return name + ": " + getValue();
	}
}
