package ji.filter;

/** Settings of a filter that can transform its documents (whole, or one page) into another file. */
public abstract class TransformFilterSettings extends FilterSettings {

	protected TransformFilterSettings(String typeName, String decoderClass, String... types) {
		super(typeName, decoderClass, types);
	}

	/** Writes page (or -1: the whole document) of original to target, flipped vertically if asked. */
	public abstract void transform(String original, int page, String target, boolean flipVertical) throws Exception;
}
