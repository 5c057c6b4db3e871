package ji.filter;

import java.util.Locale;

/** A filter as the registry knows it: its type name, the decoder class and the types it reads. */
public class FilterSettings {

	private final String typeName;
	private final String decoderClass;
	private final String[] types;

	/** types: MIME types and file extensions, lower case. */
	public FilterSettings(String typeName, String decoderClass, String... types) {
		this.typeName = typeName;
		this.decoderClass = decoderClass;
		this.types = types;
	}

	public String getTypeName() {
		return typeName;
	}

	public String getDecoderClass() {
		return decoderClass;
	}

	/** True for one of its MIME types (parameters ignored) or a file name or extension it reads, any case. */
	public boolean handles(String type) {
		if (type == null) {
			return false;
		}
		String t = type.trim().toLowerCase(Locale.ENGLISH);
		int semi = t.indexOf(';');
		if (semi >= 0) {
			t = t.substring(0, semi).trim();
		}
		String ext = t.substring(t.lastIndexOf('.') + 1);
		for (String s : types) {
			if (s.equals(t) || s.equals(ext) && s.indexOf('/') < 0) {
				return true;
			}
		}
		return false;
	}
}
