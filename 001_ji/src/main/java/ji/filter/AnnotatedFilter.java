package ji.filter;

/** A filter that keeps annotations of its documents. */
public interface AnnotatedFilter {
}
