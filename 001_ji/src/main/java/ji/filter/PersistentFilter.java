package ji.filter;

/** A filter that stays open between requests. */
public interface PersistentFilter {
}
