package ji.image;

/** A rendered page: the scale from the page's own pixels to the rendered ones. */
public interface PageImage {

	double getScaleX();

	double getScaleY();
}
