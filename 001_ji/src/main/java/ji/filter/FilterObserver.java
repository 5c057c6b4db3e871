package ji.filter;

/** Observes the work of a filter or decoder. */
public interface FilterObserver {
}
