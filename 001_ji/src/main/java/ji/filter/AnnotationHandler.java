package ji.filter;

/** A filter that carries a document's annotations. */
public interface AnnotationHandler {
}
