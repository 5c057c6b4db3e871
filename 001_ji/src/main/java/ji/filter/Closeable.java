package ji.filter;

/** A filter holding resources until it is closed. */
public interface Closeable {
}
