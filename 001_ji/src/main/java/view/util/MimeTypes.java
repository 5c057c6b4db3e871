package view.util;

import java.util.Locale;

public class MimeTypes {

	private static final String[][] TYPES = { { "pdf", "application/pdf" }, { "zip", "application/zip" },
			{ "tif", "image/tiff" }, { "tiff", "image/tiff" }, { "png", "image/png" }, { "jpg", "image/jpeg" },
			{ "jpeg", "image/jpeg" }, { "gif", "image/gif" }, { "bmp", "image/bmp" }, { "txt", "text/plain" },
			{ "html", "text/html" }, { "htm", "text/html" }, { "xml", "text/xml" }, { "js", "application/javascript" },
			{ "css", "text/css" } };

	/** The part after the last '.' of the name ("a/b.zip" gives "zip"), or "" when there is none. */
	public static String getExtension(String name) {
		int dot = name.lastIndexOf('.');
		return dot == -1 || dot < Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) ? "" : name.substring(dot + 1);
	}

	/** The MIME type for an extension, or application/octet-stream. */
	public static String mimeTypeFor(String extension) {
		String e = extension.toLowerCase(Locale.ENGLISH);
		for (int i = 0; i < TYPES.length; i++)
			if (TYPES[i][0].equals(e))
				return TYPES[i][1];
		return "application/octet-stream";
	}
}
