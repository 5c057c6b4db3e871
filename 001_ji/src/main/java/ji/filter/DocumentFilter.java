package ji.filter;

/** A filter that converts whole documents page by page. */
public interface DocumentFilter {
}
