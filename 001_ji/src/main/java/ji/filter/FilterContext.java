package ji.filter;

/** What a filter hands its decoder on initialisation. */
public interface FilterContext {
}
