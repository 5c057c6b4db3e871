package ji.filter;

import ji.annotate.AnnotationShape;
import ji.awt.Bounds;
import ji.image.PageBitmap;

/** Whether an annotation shape lies on a page bitmap. */
public final class AnnotationChecker {

	private AnnotationChecker() {
	}

	/** True when the bounds, moved up by yOffset, overlap the bitmap's page area; no bounds never overlap. */
	public static boolean intersects(AnnotationShape shape, PageBitmap page, Bounds bounds, int yOffset) {
		if (bounds == null || page == null) {
			return false;
		}
		double y = bounds.y - yOffset;
		return bounds.x < page.getWidth() && bounds.x + bounds.width > 0 && y < page.getHeight() && y + bounds.height > 0;
	}
}
