package ji.annotate;

import ji.awt.Bounds;

/** An annotation as a shape on its page (AnnotationItem). */
public interface AnnotationShape {

	int getPage(int def);

	boolean isVisible();

	Bounds getBounds();
}
