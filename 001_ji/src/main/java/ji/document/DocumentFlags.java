package ji.document;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import ji.document.flags.FlagDefinition;
import ji.document.settings.PropertyAccessor;
import startji.util.ProgressListener;

/**
 * The flags (named settings) of a document. A value is looked up in this order: set on the
 * document (setFlag/setValue), the parameter sources (the latest added first), the document's
 * configuration table (parameter names match without regard to case), the flag's default. Settings are also kept per log name (register/get) for
 * code that holds only the name.
 */
public class DocumentFlags extends view.util.FlagUtils {

	private static final Vector ALL = new Vector();
	private static final Hashtable REGISTRY = new Hashtable();

	public static final FlagDefinition ADD_PAGE_CLUDGES = define("addPageCludges", "false");
	public static final FlagDefinition ANNOTATION_ENCODING = define("annotationEncoding", "UTF-8");
	public static final FlagDefinition AUTH_HANDLER_ENABLED = define("authHandlerEnabled", "false");
	public static final FlagDefinition BURN_ANY_FILE_FORMAT = define("burnAnyFileFormat", "false");
	public static final FlagDefinition BURN_COLOR = define("burnColor", "false");
	public static final FlagDefinition BURN_DOCX_TO_PDF = define("burnDOCXToPDF", "false");
	public static final FlagDefinition BURN_FILTER_OPTION = define("burnFilterOption", "false");
	public static final FlagDefinition BURN_PDF_TO_PDF = define("burnPDFToPDF", "false");
	public static final FlagDefinition BURN_PPTX_TO_PDF = define("burnPPTXToPDF", "false");
	public static final FlagDefinition CACHE_PAGES = define("cachePages", "true");
	public static final FlagDefinition CACHE_RESOURCES = define("cacheResources", "true");
	public static final FlagDefinition COMPRESS_BURNSPEC = define("compressBurnSpec", "false");
	public static final FlagDefinition CONTENT_TYPES = define("contentTypes", null);
	public static final FlagDefinition CONVERT_FONT_SUBSTITUTION = define("convertFontSubstitution", "true");
	public static final FlagDefinition CUSTOM_THEME = define("customTheme", null);
	public static final FlagDefinition DARKEN_PRIMARY = define("darkenPrimary", "false");
	public static final FlagDefinition DEFAULT_NOTE_TYPE = define("defaultNoteType", "0");
	public static final FlagDefinition DELETE_TEMP_FILES = define("deleteTempFiles", "true");
	public static final FlagDefinition DIRECT_FILL = define("directFill", "false");
	public static final FlagDefinition DOCUMENT_ENTRY_FLAG = define("documentEntry", null);
	public static final FlagDefinition ENABLE_CACHE = define("enableCache", "false");
	public static final FlagDefinition ENABLE_LOGGING = define("enableLogging", "false");
	public static final FlagDefinition EXTRACT_ATTACHMENTS = define("extractAttachments", "false");
	public static final FlagDefinition FLAG_ADDITIONAL_FONTS = define("additionalFonts", null);
	public static final FlagDefinition FLAG_MIRROR = define("mirror", "false");
	public static final FlagDefinition FLAG_NAMED_FONT = define("namedFont", null);
	public static final FlagDefinition FLAG_ROTATE = define("rotate", "false");
	public static final FlagDefinition FONT_RECORDING = define("fontRecording", "false");
	public static final FlagDefinition FONT_SUBSTITUTION = define("fontSubstitution", "true");
	public static final FlagDefinition FONT_WARNING = define("fontWarning", "false");
	public static final FlagDefinition FULL_COLOR_CACHE = define("fullColorCache", "false");
	public static final FlagDefinition GZIP_CONTENT = define("gzipContent", "false");
	public static final FlagDefinition INSTALL_FONT_RESOURCES = define("installFontResources", "false");
	public static final FlagDefinition LEGACY_THEME = define("legacyTheme", null);
	public static final FlagDefinition LIBRARY_WORD_SPLIT = define("libraryWordSplit", "false");
	public static final FlagDefinition LICENSE_FLAG = define("license", null);
	public static final FlagDefinition LINK_TO_SOURCE = define("linkToSource", "false");
	public static final FlagDefinition MAX_LINE_LENGTH = define("maxLineLength", "80");
	public static final FlagDefinition MAX_LINE_LENGTH_ASIAN = define("maxLineLengthAsian", "40");
	public static final FlagDefinition MULTI_PDF_BURN = define("multiPdfBurn", "false");
	public static final FlagDefinition NAMED_THEME = define("namedTheme", null);
	public static final FlagDefinition NATIVE_INIT_OPTION = define("nativeInitOption", null);
	public static final FlagDefinition NATIVE_LIBRARY_LOADING = define("nativeLibraryLoading", "false");
	public static final FlagDefinition NOTE_STYLE = define("noteStyle", "false");
	public static final FlagDefinition NO_FILE_SYSTEM = define("noFileSystem", "false");
	public static final FlagDefinition officeOptions = define("officeOptions", "false");
	public static final FlagDefinition OPEN_IN_PLACE = define("openInPlace", "false");
	public static final FlagDefinition OPEN_TIMEOUT = define("openTimeout", "30");
	public static final FlagDefinition OUTPUT_FORMAT_SET = define("outputFormatSet", "false");
	public static final FlagDefinition PAGE_BUFFER_SIZE = define("pageBufferSize", "0");
	public static final FlagDefinition PAGE_ENTRY_FLAG = define("pageEntry", null);
	public static final FlagDefinition PDF_RENDER_FIX = define("pdfRenderFix", "false");
	public static final FlagDefinition POOL_ENTRY_FLAG = define("poolEntry", null);
	public static final FlagDefinition PRINT_FONT_SUBSTITUTION = define("printFontSubstitution", "true");
	public static final FlagDefinition PROGRESS_DELAY = define("progressDelay", "0");
	public static final FlagDefinition RECORD_FONTS = define("recordFonts", "false");
	public static final FlagDefinition RENDER_MODE = define("renderMode", "0");
	public static final FlagDefinition RESOLUTION_FIX = define("resolutionFix", "false");
	public static final FlagDefinition SERVER_DOCUMENT = define("serverDocument", "false");
	public static final FlagDefinition SHARE_SESSION = define("shareSession", "false");
	public static final FlagDefinition SPECIFIC_NAMES = define("specificNames", "false");
	public static final FlagDefinition STRICT_MODE = define("strictMode", "false");
	public static final FlagDefinition TEXT_SEARCH = define("textSearch", "true");
	public static final FlagDefinition TF_DOWNLOADTHUMBNAILATDISPLAYRES = define("downloadThumbnailAtDisplayRes", "false");
	public static final FlagDefinition THEME_STYLE = define("themeStyle", null);
	public static final FlagDefinition THREE_BYTE_PIXELS = define("threeBytePixels", "false");
	public static final FlagDefinition UNICODE_WORD_FINDER = define("unicodeWordFinder", "false");
	public static final FlagDefinition UNLOCK_FILES = define("unlockFiles", "false");
	public static final FlagDefinition USE_STORED_PASSWORD = define("useStoredPassword", "false");
	public static final FlagDefinition WARN_MISSING_FONTS = define("warnMissingFonts", "false");

	private final Hashtable values = new Hashtable();
	private Hashtable params = new Hashtable();
	private final Vector sources = new Vector();

	private static FlagDefinition define(String name, String defaultValue) {
		FlagDefinition f = new FlagDefinition(name, defaultValue);
		ALL.addElement(f);
		return f;
	}

	/** The flag (as a property) of the given name, any case; null if none. */
	public static PropertyAccessor findProperty(String name) {
		for (int i = 0; name != null && i < ALL.size(); i++) {
			FlagDefinition f = (FlagDefinition) ALL.elementAt(i);
			if (f.getName().equalsIgnoreCase(name)) {
				return f;
			}
		}
		return null;
	}

	/** New settings, registered under the log name when asked to. */
	public static DocumentFlags create(String id, boolean register) {
		DocumentFlags d = new DocumentFlags();
		if (register && id != null) {
			REGISTRY.put(id, d);
		}
		return d;
	}

	/** The XML element that holds the flags as parameter elements (see write). */
	public static String getTagName() {
		return DocumentConstants.getRedactionElementName();
	}

	/** Whether a parameter of that name (any case) is a document flag. */
	public static boolean isConfigurable(String name) {
		return findProperty(name) != null;
	}

	/** The settings of a log name, created when it has none. */
	public static DocumentFlags forLog(String id) {
		register(id);
		return get(id);
	}

	/** Creates the settings of a log name unless it has them already. */
	public static void register(String id) {
		synchronized (REGISTRY) {
			if (id != null && !REGISTRY.containsKey(id)) {
				REGISTRY.put(id, new DocumentFlags());
			}
		}
	}

	public static void unregister(String id) {
		if (id != null) {
			REGISTRY.remove(id);
		}
	}

	public static void remove(String id) {
		unregister(id);
	}

	public static DocumentFlags getInstance(String id) {
		return forLog(id);
	}

	/** The settings of a log name, or null if it was not registered. */
	public static DocumentFlags get(String id) {
		return id == null ? null : (DocumentFlags) REGISTRY.get(id);
	}

	/** Whether the flag is set for the log name; the default for an unregistered name. */
	public static boolean isSet(String id, FlagDefinition flag) {
		DocumentFlags d = get(id);
		return d != null ? d.isSet(flag) : flag.toBoolean(null);
	}

	public static boolean matchesFlag(String id, FlagDefinition flag) {
		return isSet(id, flag);
	}

	/** The flag's value for the log name; its default for an unregistered name. */
	public static String valueOfFlag(String id, FlagDefinition flag) {
		DocumentFlags d = get(id);
		return d != null ? d.getValue(flag) : flag.getDefault();
	}

	/** Takes the values and configuration of other settings over these. */
	public void apply(DocumentFlags other) {
		merge(other);
	}

	public static boolean hasFlag(String id, FlagDefinition flag) {
		return isSet(id, flag);
	}

	public static boolean isEnabled(String id, FlagDefinition flag) {
		return isSet(id, flag);
	}

	public static int getInt(String id, FlagDefinition flag) {
		DocumentFlags d = get(id);
		return d != null ? d.getInt(flag) : flag.toInt(flag.getDefault());
	}

	public void setFlag(FlagDefinition flag, boolean on) {
		setValue(flag, String.valueOf(on));
	}

	/** Sets the flag on the document; null removes it so the configuration applies again. */
	public void setValue(FlagDefinition flag, String value) {
		if (value == null) {
			values.remove(flag.getName());
		} else {
			values.put(flag.getName(), value);
		}
	}

	public String getValue(FlagDefinition flag) {
		String v = (String) values.get(flag.getName());
		if (v == null) {
			v = lookup(flag.getName());
		}
		return v != null ? v : flag.getDefault();
	}

	public boolean isSet(FlagDefinition flag) {
		return flag.toBoolean(getValue(flag));
	}

	public int getInt(FlagDefinition flag) {
		return flag.toInt(getValue(flag));
	}

	/** A configuration value by parameter name (any case), or null. */
	protected String lookup(String name) {
		for (int i = sources.size() - 1; i >= 0; i--) {
			String v = ((ProgressListener) sources.elementAt(i)).getParameterWithDefault(name, null);
			if (v != null) {
				return v;
			}
		}
		for (Enumeration e = params.keys(); e.hasMoreElements();) {
			Object k = e.nextElement();
			if (String.valueOf(k).equalsIgnoreCase(name)) {
				Object v = params.get(k);
				return v == null ? null : v.toString();
			}
		}
		return null;
	}

	/** Replaces the configuration table (null empties it). */
	public void setConfig(Hashtable config) {
		params = config == null ? new Hashtable() : (Hashtable) config.clone();
	}

	public void setParameters(Hashtable parameters) {
		setConfig(parameters);
	}

	public void addParameterSource(ProgressListener source) {
		sources.addElement(source);
	}

	/** Drops everything set on the document and its parameter sources, then takes the given configuration. */
	public void resetConfig(Hashtable config) {
		values.clear();
		sources.removeAllElements();
		setConfig(config);
	}

	/**
	 * Writes the flags set on the document and its configuration as the burn spec element of
	 * DocumentConstants.getRedactionElementName(), one parameter element (name, value) each.
	 */
	public void write(OutputStream out, String encoding, Object license, String policyId) throws IOException {
		Hashtable all = new Hashtable(params);
		all.putAll(values);
		StringBuffer sb = new StringBuffer("<" + DocumentConstants.getRedactionElementName());
		sb.append(policyId == null ? ">\n" : " policy=\"" + escape(policyId) + "\">\n");
		for (Enumeration e = all.keys(); e.hasMoreElements();) {
			Object k = e.nextElement();
			sb.append("<parameter name=\"" + escape(k) + "\" value=\"" + escape(all.get(k)) + "\"/>\n");
		}
		sb.append("</" + DocumentConstants.getRedactionElementName() + ">\n");
		out.write(sb.toString().getBytes(encoding));
	}

	private static String escape(Object o) {
		return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	/** Takes the values and configuration of other settings over these. */
	public void merge(DocumentFlags other) {
		if (other != null) {
			values.putAll(other.values);
			sources.addAll(other.sources);
			addParameters(other.params);
		}
	}

	/** Adds parameters to the configuration; a parameter given again replaces the old value. */
	public void addParameters(Hashtable parameters) {
		if (parameters != null) {
			for (Enumeration e = parameters.keys(); e.hasMoreElements();) {
				String k = String.valueOf(e.nextElement());
				for (Enumeration o = new Vector(params.keySet()).elements(); o.hasMoreElements();) {
					Object p = o.nextElement();
					if (String.valueOf(p).equalsIgnoreCase(k)) {
						params.remove(p);
					}
				}
			}
			params.putAll(parameters);
		}
	}
}
