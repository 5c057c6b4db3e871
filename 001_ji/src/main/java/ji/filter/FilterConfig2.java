package ji.filter;

/** The configuration a filter hosts its decoder with. */
public interface FilterConfig2 {
}
