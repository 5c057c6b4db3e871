package ji.filter;

/** A filter that can convert its documents to another format. */
public interface ExportableFilter {
}
