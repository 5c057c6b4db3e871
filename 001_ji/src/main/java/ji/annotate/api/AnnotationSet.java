package ji.annotate.api;

/** A set of annotations of a document. */
public interface AnnotationSet {

	int getCount();
}
