package ji.document;

/** A text search in a document: the text and how it is matched. */
public class SearchQuery {

	private final String text;
	private boolean encoded;
	private boolean caseSensitive;
	private boolean wholeWord;
	private boolean multiple;

	public SearchQuery(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	/** The text came quoted-printable encoded from the client (and was decoded). */
	public void setEncoded(boolean encoded) {
		this.encoded = encoded;
	}

	public boolean isEncoded() {
		return encoded;
	}

	public void setCaseSensitive(boolean on) {
		caseSensitive = on;
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	public void setWholeWord(boolean on) {
		wholeWord = on;
	}

	public boolean isWholeWord() {
		return wholeWord;
	}

	/** Whether all hits are wanted, not only the first. */
	public void setMultiple(boolean on) {
		multiple = on;
	}

	public boolean isMultiple() {
		return multiple;
	}

	/** The search the documents run for it (Search(toRequest()) is what a SearchStatusWriter reports). */
	public ji.filter.search.SearchRequest toRequest() {
		return new ji.filter.search.SearchRequest(text, caseSensitive, wholeWord);
	}
}
