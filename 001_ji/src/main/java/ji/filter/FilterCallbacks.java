package ji.filter;

import java.util.Hashtable;

/**
 * Font events of a decoder: substitutions to allow or report, and the fonts a document asks for.
 * The office decoder's names are the implemented ones; the names the other decoders and the font
 * registry call lead to them.
 */
public interface FilterCallbacks {

	/** Whether font name may be replaced by mappedName (mode 0 = main font); false refuses. */
	boolean checkFont(String name, String mappedName, String fontFile, int mode);

	void addRequestedFont(String name, String file);

	/** The fonts asked for so far, name to file. */
	Hashtable getRequestedFonts();

	default boolean confirm(String key, String file, String reason, int mode) {
		return checkFont(key, file, reason, mode);
	}

	default void notify(String key, String file) {
		addRequestedFont(key, file);
	}

	default void recordFont(String font, String embedStatus) {
		addRequestedFont(font, embedStatus);
	}

	/** Asks a decoder to record the fonts of a file; decoders recording fonts as asked need nothing more. */
	default void recordFonts(String fileName, Object context, String serverPath) {
	}

	default Hashtable getFontInfo() {
		return getRequestedFonts();
	}
}
