package ji.filter;

/** An office-format filter. */
public interface OfficeFilterKind {
}
