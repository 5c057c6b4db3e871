package ji.filter;

import java.awt.Dimension;

import ji.annotate.AnnotationObject;
import ji.annotate.AnnotationShape;
import ji.awt.Bounds;
import ji.image.PageBitmap;

/**
 * An annotation against a bitmap whose pages are stacked vertically: the annotation's place on
 * its page, of the given page size, lies yOffset further down the bitmap.
 */
public final class AnnotationBounds {

	private AnnotationBounds() {
	}

	private static Bounds boundsOf(AnnotationObject annotation) {
		return annotation instanceof AnnotationShape ? ((AnnotationShape) annotation).getBounds() : null;
	}

	/** True when the annotation, placed yOffset down, overlaps the bitmap. */
	public static boolean intersects(AnnotationObject annotation, PageBitmap page, Dimension pageSize, int yOffset) {
		Bounds b = boundsOf(annotation);
		return b != null && AnnotationChecker.intersects(null, page, new Bounds(b.x, b.y + yOffset, b.width, b.height), 0);
	}

	/**
	 * Scales the annotation's bounds from its page size to the bitmap's display size; with clip set
	 * they are then kept inside the bitmap, placed yOffset (page units) down. Annotations without
	 * bounds or page size stay as they are. The last flag is not used (the email filter passes false).
	 */
	public static void adjust(AnnotationObject annotation, PageBitmap page, Dimension pageSize, int yOffset, boolean clip,
			boolean flag) {
		Bounds b = boundsOf(annotation);
		if (b == null || pageSize == null || pageSize.width <= 0 || pageSize.height <= 0) {
			return;
		}
		double sx = (double) page.displayWidth / pageSize.width, sy = (double) page.displayHeight / pageSize.height;
		b.x *= sx;
		b.width *= sx;
		b.y *= sy;
		b.height *= sy;
		if (clip) {
			double top = yOffset * sy;
			b.x = Math.max(0, Math.min(b.x, page.displayWidth - b.width));
			b.y = Math.max(-top, Math.min(b.y, page.displayHeight - top - b.height));
		}
	}
}
