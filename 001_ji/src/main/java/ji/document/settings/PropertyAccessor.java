package ji.document.settings;

import ji.document.DocumentFlags;

/** A named document property read from a document's settings. */
public interface PropertyAccessor {

	/** The property's value in the given settings, or its default. */
	String getValue(DocumentFlags config);
}
