package ji.filter.search;

/** A search of one document, as the decoders receive it. */
public class SearchRequest extends SearchCriteria {

	public SearchRequest(String term, boolean caseSensitive, boolean wholeWord) {
		this(new String[] { term }, caseSensitive, wholeWord);
	}

	public SearchRequest(String[] alternatives, boolean caseSensitive, boolean wholeWord) {
		super(alternatives, caseSensitive, wholeWord);
	}
}
