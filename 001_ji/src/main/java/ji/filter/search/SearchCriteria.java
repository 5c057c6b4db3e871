package ji.filter.search;

/** What a search looks for: one term or alternatives, each of one or more words, and how words compare. */
public class SearchCriteria {

	private final String[] terms;
	private final boolean caseSensitive;
	private final boolean wholeWord;

	public SearchCriteria(String[] terms, boolean caseSensitive, boolean wholeWord) {
		this.terms = terms;
		this.caseSensitive = caseSensitive;
		this.wholeWord = wholeWord;
	}

	public String getTerm() {
		return terms.length == 0 ? "" : terms[0];
	}

	public String[] getTerms() {
		return terms;
	}

	public boolean hasAlternatives() {
		return terms.length > 1;
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	public boolean isWholeWord() {
		return wholeWord;
	}

	@Override
	public String toString() {
		return String.join("|", terms) + (caseSensitive ? " [case]" : "") + (wholeWord ? " [word]" : "");
	}
}
