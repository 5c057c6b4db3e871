package ji.filter.search;

import java.awt.Rectangle;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import ji.filter.TextBox;

/**
 * Finds a request's terms in the words of text pages. A term of several words matches consecutive
 * words; without whole-word matching the first term word may end a page word, the last may begin
 * one and a single word may stand anywhere inside one.
 */
public class Searcher {

	private final SearchRequest request;
	private final SearchCallbacks callbacks;

	public Searcher(SearchRequest request, SearchCallbacks callbacks) {
		this.request = request;
		this.callbacks = callbacks;
	}

	/** Searches every page of a decoder (pages 1..pageCount) and reports the end of the search. */
	public void search(SearchDecoder decoder, int pageCount) {
		int state = 0;
		for (int page = 1; page <= pageCount; page++) {
			if (callbacks.isCancelled(request)) {
				state = 1;
				break;
			}
			int found = searchPage(page, decoder.getTextBoxes(page));
			double percent = page * 100.0 / pageCount;
			callbacks.setProgress(percent, request);
			callbacks.pageDone(request, percent, page, found > 0);
		}
		callbacks.searchDone(request, 0, state);
	}

	/** Reports each match on the page with the boxes of its words; returns the number of matches. */
	public int searchPage(int page, List<TextBox> words) {
		int found = 0;
		String[] terms = request.getTerms();
		for (int i = 0; i < words.size(); i++) {
			for (String term : terms) {
				String[] termWords = fold(term).trim().split("\\s+");
				if (termWords[0].length() == 0 || !matches(words, i, termWords)) {
					continue;
				}
				Vector<Rectangle> bounds = new Vector<Rectangle>();
				StringBuilder text = new StringBuilder();
				for (int w = i; w < i + termWords.length; w++) {
					bounds.add(new Rectangle(words.get(w).getBounds()));
					text.append(w > i ? " " : "").append(words.get(w).getText());
				}
				callbacks.addMatch(page, bounds, text.toString(), request, 1, 72.0);
				found++;
				i += termWords.length - 1;
				break;
			}
		}
		return found;
	}

	private boolean matches(List<TextBox> words, int start, String[] termWords) {
		int n = termWords.length;
		if (start + n > words.size()) {
			return false;
		}
		for (int k = 0; k < n; k++) {
			String word = fold(words.get(start + k).getText());
			String term = termWords[k];
			boolean ok;
			if (request.isWholeWord()) {
				ok = strip(word).equals(term);
			} else if (n == 1) {
				ok = word.contains(term);
			} else if (k == 0) {
				ok = strip(word).endsWith(term);
			} else if (k == n - 1) {
				ok = strip(word).startsWith(term);
			} else {
				ok = strip(word).equals(term);
			}
			if (!ok) {
				return false;
			}
		}
		return true;
	}

	private String fold(String s) {
		return request.isCaseSensitive() ? s : s.toLowerCase(Locale.ROOT);
	}

	/** Drops punctuation around a word, so "end." and "(end" are the word "end". */
	private static String strip(String word) {
		int b = 0, e = word.length();
		while (b < e && !Character.isLetterOrDigit(word.charAt(b))) {
			b++;
		}
		while (e > b && !Character.isLetterOrDigit(word.charAt(e - 1))) {
			e--;
		}
		return word.substring(b, e);
	}
}
