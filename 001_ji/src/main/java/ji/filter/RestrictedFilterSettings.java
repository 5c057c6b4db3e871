package ji.filter;

/** Settings of a filter whose documents may be refused (e.g. by their permissions). */
public class RestrictedFilterSettings extends FilterSettings {

	private final boolean allowed;

	public RestrictedFilterSettings(boolean allowed, String typeName, String decoderClass, String... types) {
		super(typeName, decoderClass, types);
		this.allowed = allowed;
	}

	public boolean isAllowed() {
		return allowed;
	}
}
