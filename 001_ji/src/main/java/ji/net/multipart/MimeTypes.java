package ji.net.multipart;

import java.util.Locale;

/**
 * Content types by file extension and back.
 */
public class MimeTypes {

	/** Pairs of extension and content type; the first extension of a type is its own. */
	private static final String[] TYPES = { "txt", "text/plain", "tif", "image/tiff", "tiff", "image/tiff", "bmp",
			"image/bmp", "gif", "image/gif", "jpg", "image/jpeg", "jpeg", "image/jpeg", "jpg", "image/jpg", "jp2",
			"image/jp2", "png", "image/png", "djvu", "image/djvu", "djv", "image/djvu", "pdf", "application/pdf",
			"doc", "application/msword", "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
			"xls", "application/vnd.ms-excel", "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
			"ppt", "application/vnd.ms-powerpoint", "pptx",
			"application/vnd.openxmlformats-officedocument.presentationml.presentation", "rtf", "application/rtf", "htm",
			"text/html", "html", "text/html", "xml", "text/xml", "js", "application/javascript", "css", "text/css",
			"json", "application/json", "zip", "application/zip", "msg", "application/vnd.ms-outlook", "eml",
			"message/rfc822", "svg", "image/svg+xml", "ico", "image/x-icon", "bin", "application/octet-stream" };

	/**
	 * For a content type, its file extension ("bin" when unknown); for a file name, the text after
	 * the last dot ("" when there is none).
	 */
	public static String getExtension(String nameOrType) {
		if (nameOrType.indexOf('/') > 0 && nameOrType.indexOf('.') < 0 || nameOrType.startsWith("application/")) {
			String type = nameOrType.split(";")[0].trim().toLowerCase(Locale.ENGLISH);
			for (int i = 0; i < TYPES.length; i += 2) {
				if (TYPES[i + 1].equals(type)) {
					return TYPES[i];
				}
			}
			return "bin";
		}
		return getFileExtension(nameOrType);
	}

	/** The text after the last dot of the last path segment, "" when there is none. */
	public static String getFileExtension(String fileName) {
		int dot = fileName.lastIndexOf('.');
		return dot < 0 || dot < Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) ? ""
				: fileName.substring(dot + 1);
	}

	/** The content type for the file name's extension, or defaultType. */
	public static String getType(String fileName, String defaultType) {
		String ext = getFileExtension(fileName).toLowerCase(Locale.ENGLISH);
		for (int i = 0; i < TYPES.length; i += 2) {
			if (TYPES[i].equals(ext)) {
				return TYPES[i + 1];
			}
		}
		return defaultType;
	}

	/** The content type for the file name, or null when the extension is unknown. */
	public static String fromFileName(String fileName) {
		return getType(fileName, null);
	}

	public static String getContentType(String fileName) {
		return getType(fileName, "application/octet-stream");
	}

	public static String getMimeType(String fileName) {
		return getContentType(fileName);
	}

	public static boolean isBlank(String value) {
		return value == null || value.trim().length() == 0;
	}

	/** Images and PDF can be redacted. */
	public static boolean isRedactable(String type) {
		String t = type == null ? "" : type.trim().toLowerCase(Locale.ENGLISH);
		return (t.startsWith("image/") && !t.startsWith("image/svg")) || t.equals("application/pdf");
	}

	/** The value trimmed, or null when blank. */
	public static String normalize(String value) {
		return isBlank(value) ? null : value.trim();
	}
}
