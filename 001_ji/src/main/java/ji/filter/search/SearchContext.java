package ji.filter.search;

/** Where a SearchDecoder reports its search. */
public interface SearchContext extends SearchCallbacks {
}
