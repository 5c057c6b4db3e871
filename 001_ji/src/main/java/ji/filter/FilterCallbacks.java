package ji.filter;

import java.util.Hashtable;

/** Font events of a decoder: substitutions to confirm or report, and the fonts a document uses. */
public interface FilterCallbacks {

	/** Asks whether font key may be replaced by file for the given reason; false refuses. */
	boolean confirm(String key, String file, String reason, int severity);

	void notify(String key, String file);

	void recordFont(String font, String embedStatus);

	void recordFonts(String fileName, Object context, String serverPath);

	/** The fonts recorded so far, by name. */
	Hashtable getFontInfo();
}
