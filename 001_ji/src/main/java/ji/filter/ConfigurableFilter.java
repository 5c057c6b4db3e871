package ji.filter;

/** A filter that takes decode options. */
public interface ConfigurableFilter {
}
