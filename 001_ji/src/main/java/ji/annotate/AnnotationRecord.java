package ji.annotate;

import java.awt.Dimension;

import ji.secure.SecureHandle;

/** An annotation a decoder makes (AnnotationItem): its page, rights and placement. */
public interface AnnotationRecord {

	void setModifiable(boolean on);

	void setFinal(boolean on);

	void setType(int type);

	void setPage(int page);

	/** Places it on a page of the given size in pixels at the given resolution (dpi). */
	void scale(Dimension pageSize, double dpiX, double dpiY, int rotation);

	SecureHandle getSecurity();
}
