package ji.filter;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks the filter and decoder for a document's type (MIME type, file name or extension).
 * Several decoders may read one type: the first whose class loads and can be created is used,
 * so the native PDF decoder falls back to the PDFBox one. Registered filters go before the
 * built-in ones. Types no filter reads (TIFF and other images) stay with the toolkit.
 */
public final class FilterRegistry {

	private static final List<FilterSettings> filters = new ArrayList<FilterSettings>();

	static {
		filters.add(new RestrictedFilterSettings(true, "pdf", "garrarel.pdf.jiPdfDecoder", "application/pdf", "pdf"));
		filters.add(new RestrictedFilterSettings(true, "pdf", "ji.decoder.pdf.jiPdfBoxDecoder", "application/pdf", "pdf"));
		filters.add(new FilterSettings("msg", "ji.filter.email.MsgFilter", "application/vnd.ms-outlook", "msg"));
		filters.add(new FilterSettings("eml", "ji.filter.email.Rfc822Filter", "message/rfc822", "eml"));
		filters.add(new FilterSettings("office", "filter.office.OfficeDocumentFilter",
				"application/msword", "doc", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx",
				"application/vnd.ms-powerpoint", "ppt", "application/vnd.openxmlformats-officedocument.presentationml.presentation", "pptx",
				"application/vnd.ms-excel", "xls", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx"));
		filters.add(new FilterSettings("jpeg2000", "drasarel.j2k.decoder.jiJpeg2000Decoder", "image/jp2", "jp2", "j2k"));
		ji.filter.external.ExternalFilterSettings.configure(System.getProperties());
	}

	private FilterRegistry() {
	}

	public static synchronized void register(FilterSettings settings) {
		filters.add(0, settings);
	}

	/** The first filter reading the type, null if none does. */
	public static synchronized FilterSettings getSettings(String type) {
		for (FilterSettings s : filters) {
			if (s.handles(type)) {
				return s;
			}
		}
		return null;
	}

	/** A new decoder for the type from the first filter whose decoder can be created; null if none. */
	public static Object createDecoder(String type) {
		List<FilterSettings> candidates = new ArrayList<FilterSettings>();
		synchronized (FilterRegistry.class) {
			for (FilterSettings s : filters) {
				if (s.handles(type)) {
					candidates.add(s);
				}
			}
		}
		for (FilterSettings s : candidates) {
			try {
				if (s instanceof ji.filter.external.ExternalFilterHost) {
					// the host's decoder class runs inside an external filter
					return Class.forName("ji.filter.external.ExternalFilter").getConstructor(ji.filter.external.ExternalFilterHost.class)
							.newInstance(s);
				}
				Class<?> c = Class.forName(s.getDecoderClass(), true, FilterRegistry.class.getClassLoader());
				if (!c.isInterface() && !Modifier.isAbstract(c.getModifiers())) {
					return c.getConstructor().newInstance();
				}
			} catch (Exception | LinkageError e) {
				// not in this installation or not usable: try the next decoder of the type
			}
		}
		return null;
	}
}
