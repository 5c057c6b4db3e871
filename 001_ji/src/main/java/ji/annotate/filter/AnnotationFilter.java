package ji.annotate.filter;

import ji.annotate.AnnotationItem;

/**
 * Picks the annotations that cover an area of the page, which a redaction can remove: redaction
 * boxes and filled rectangles; with filledOnly false also outlined rectangles, with highlights
 * also highlights.
 */
public class AnnotationFilter {

	private final boolean filledOnly;
	private final boolean highlights;

	public AnnotationFilter(boolean filledOnly, boolean highlights) {
		this.filledOnly = filledOnly;
		this.highlights = highlights;
	}

	public boolean accepts(AnnotationItem item) {
		if (item == null || !item.isValid()) {
			return false;
		}
		String type = item.getType();
		if (type.equals("REDACT") || type.equals("REDACTION") || type.equals("SOLIDRECT")) {
			return true;
		}
		if (type.equals("RECTANGLE") || type.equals("SQUARE")) {
			return !filledOnly || "1".equals(item.getString("FILLED")) || "true".equalsIgnoreCase(item.getString("FILLED"));
		}
		return highlights && type.equals("HIGHLIGHT");
	}
}
