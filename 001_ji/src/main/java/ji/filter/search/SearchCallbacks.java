package ji.filter.search;

import java.util.Vector;

/** Receives what a decoder's search finds; positions are rectangles at the given resolution (dpi). */
public interface SearchCallbacks {

	void addMatch(int page, Vector bounds, String text, SearchRequest request, int count, double resolution);

	boolean isCancelled(SearchRequest request);

	void notifyProgress(SearchRequest request);

	void setProgress(double percent, SearchRequest request);

	void pageDone(SearchRequest request, double percent, int page, boolean hasMatch);

	void searchDone(SearchRequest request, int threadNo, int state);
}
