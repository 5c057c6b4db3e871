/*
 * Collects what a decoder reports for one search, so another thread can read the results. The
 * decoder calls addMatch, pageDone and searchDone, while readers use getMatches, isDone and
 * cancel. Mutable state is guarded by this object's monitor, except the two volatile flags, which
 * are read without locking. Cancelling only sets a flag that the decoder polls through
 * isCancelled.
 */
package ji.filter.search;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/** One search of a document: collects its matches and progress until it is done or cancelled. */
public class Search implements SearchContext {

	/** A match: its page, the boxes of its words and its text. */
	public static class Match {
		public final int page;
		public final List<Rectangle> bounds;
		public final String text;
		/**
		 * Dots per inch at which the bounds are given.
		 */
		public final double resolution;

		Match(int page, List<Rectangle> bounds, String text, double resolution) {
			this.page = page;
			this.bounds = bounds;
			this.text = text;
			this.resolution = resolution;
		}
	}

	private final SearchRequest request;
	private final List<Match> matches = new ArrayList<Match>();
	/**
	 * Volatile so cancel, isCancelled and isDone need no lock.
	 */
	private volatile boolean cancelled;
	private volatile boolean done;
	private double progress;

	public Search(SearchRequest request) {
		this.request = request;
	}

	public SearchRequest getRequest() {
		return request;
	}

	public synchronized List<Match> getMatches() {
		// Returns a copy, so a caller can iterate it while the decoder keeps adding.
		return new ArrayList<Match>(matches);
	}

	public void cancel() {
		cancelled = true;
	}

	public boolean isDone() {
		return done;
	}

	@Override
	@SuppressWarnings("unchecked")
	public synchronized void addMatch(int page, Vector bounds, String text, SearchRequest req, int count, double resolution) {
		// Copies the raw Vector into a typed list; the unchecked cast assumes it holds Rectangles.
		matches.add(new Match(page, new ArrayList<Rectangle>(bounds), text, resolution));
	}

	@Override
	public boolean isCancelled(SearchRequest req) {
		// The request is ignored because each Search serves a single request.
		return cancelled;
	}

	@Override
	public void notifyProgress(SearchRequest req) {
	}

	@Override
	public synchronized void setProgress(double percent, SearchRequest req) {
		progress = percent;
	}

	@Override
	public synchronized void pageDone(SearchRequest req, double percent, int page, boolean hasMatch) {
		progress = percent;
	}

	@Override
	public synchronized void searchDone(SearchRequest req, int threadNo, int state) {
		done = true;
		// Wakes any thread waiting on this Search's monitor for the end.
		notifyAll();
	}

	@Override
	public synchronized String toString() {
		// When both flags are set, "cancelled" is shown.
		return "search " + request + ": " + matches.size() + " matches, " + (int) progress + "%"
				+ (cancelled ? ", cancelled" : done ? ", done" : "");
	}
}
