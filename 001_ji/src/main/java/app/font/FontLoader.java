package app.font;

import java.awt.Font;
import java.io.File;
import java.util.Hashtable;
import java.util.Locale;

import ji.document.DocumentModel;
import ji.res.ResourceLocator;
import ji.v1event.EventSink;
import startji.logging.jiLogManager;

/**
 * The additional fonts of a context: TrueType/OpenType files in its font resource directory (the
 * context's resource repository unless initialize named another), and the CMap resource zips of
 * the Asian encodings.
 */
public final class FontLoader {

	private static final Hashtable<String, String> fontDirs = new Hashtable<String, String>();

	private FontLoader() {
	}

	/** Records the context's font directory: the document's "fontPath" property, else the repository. */
	public static void initialize(EventSink sink, DocumentModel doc, String context, boolean trace) {
		String dir = doc != null ? doc.getString("fontPath") : null;
		if (dir != null && dir.length() > 0 && context != null) {
			fontDirs.put(context, dir);
		}
		if (trace) {
			jiLogManager.logText(context, "Font resource path: " + getFontResourcePath(context));
		}
	}

	public static String getFontResourcePath(String context) {
		String dir = context != null ? fontDirs.get(context) : null;
		return dir != null ? dir : ResourceLocator.getBaseDir(context);
	}

	/** The font file names of the directory, sorted; an empty list for none. */
	public static String[] listFontFiles(String context) {
		String[] names = new File(getFontResourcePath(context)).list((d, n) -> {
			String l = n.toLowerCase(Locale.ENGLISH);
			return l.endsWith(".ttf") || l.endsWith(".otf");
		});
		if (names == null) {
			return new String[0];
		}
		java.util.Arrays.sort(names);
		return names;
	}

	/** The font of a file, derived to the style and size (size 0 keeps the file's); null if unreadable. */
	public static Font loadFont(String path, int style, int size, DocumentModel doc, String context, boolean trace) {
		try {
			Font font = Font.createFont(Font.TRUETYPE_FONT, new File(path));
			return size > 0 ? font.deriveFont(style, (float) size) : font.deriveFont(style);
		} catch (Exception e) {
			if (trace) {
				jiLogManager.logText(context, "Font not loaded: " + path + " (" + e.getMessage() + ")");
			}
			return null;
		}
	}

	/** Logs the font files of the directory that cannot be read as fonts. */
	public static void checkMissingFonts(EventSink sink, DocumentModel doc, String context, boolean trace) {
		String dir = getFontResourcePath(context);
		String[] names = listFontFiles(context);
		for (int i = 0; i < names.length; i++) {
			if (loadFont(dir + File.separator + names[i], Font.PLAIN, 0, doc, context, trace) == null) {
				jiLogManager.logText(context, "Font resource missing or unreadable: " + names[i]);
			}
		}
	}

	/** The CMap resource zip of a (lower case) encoding, by the Adobe character collection; null for none. */
	public static String getResourceName(String encoding) {
		if (encoding == null) {
			return null;
		}
		String e = encoding.toLowerCase(Locale.ENGLISH);
		if (e.indexOf("jis") >= 0 || e.indexOf("90m") >= 0 || e.indexOf("rksj") >= 0 || e.indexOf("japan") >= 0) {
			return "cmap-japan1.zip";
		}
		if (e.indexOf("cns") >= 0 || e.indexOf("b5") >= 0 || e.indexOf("eten") >= 0 || e.indexOf("hkscs") >= 0) {
			return "cmap-cns1.zip";
		}
		if (e.indexOf("gb") >= 0) {
			return "cmap-gb1.zip";
		}
		if (e.indexOf("ks") >= 0 || e.indexOf("uhc") >= 0 || e.indexOf("korea") >= 0) {
			return "cmap-korea1.zip";
		}
		return null;
	}
}
