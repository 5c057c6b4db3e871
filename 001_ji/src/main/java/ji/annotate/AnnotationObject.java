package ji.annotate;

import java.awt.Dimension;

/** An annotation as the filters that move annotations with the page see it (AnnotationItem). */
public interface AnnotationObject {

	int getPage(int def);

	boolean isAdjustable();

	Dimension getPageSize();

	void setPageSize(Dimension size, int change);

	void beginChange(int change);

	void endChange(int change);
}
