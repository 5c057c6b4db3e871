package ji.streamer.client;

import java.awt.Rectangle;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.servlet.http.HttpServletResponse;

import app.streamer.servlet.BaseStreamerServlet;
import ji.filter.search.Search;
import ji.filter.search.SearchCallbacks;
import ji.filter.search.SearchRequest;

/**
 * The state of one client search (its id is the client's lid), kept in the session while it runs.
 * The searched document reports to it as to any SearchCallbacks; the matches go to the client's
 * response as "data:page:x,y,w,h;...:text" lines and the end as "Completion:OK|FAILED:id".
 * Waiters use the object's monitor: they are woken when the search finishes.
 */
public class SearchStatusWriter implements SearchCallbacks
{
	private final int id;
	private final BaseStreamerServlet servlet;
	private final String logName;
	private HttpServletResponse response;
	private Search search;
	private boolean finished;
	private boolean notified;
	private boolean cancelled;
	private boolean completed;

	public SearchStatusWriter(int id, BaseStreamerServlet servlet, String logName)
	{
		this.id = id;
		this.servlet = servlet;
		this.logName = logName;
	}

	public int getId()
	{
		return id;
	}

	public synchronized void setResponse(HttpServletResponse response)
	{
		this.response = response;
	}

	/** The search the document runs for this client. */
	public synchronized void setSearch(Search search)
	{
		this.search = search;
		if (cancelled)
			search.cancel();
	}

	public synchronized Search getSearch()
	{
		return search;
	}

	public synchronized boolean isFinished()
	{
		return finished;
	}

	/** True once cancelled by the client (cancelsearch), not just to make room for another search. */
	public synchronized boolean isNotified()
	{
		return notified;
	}

	public synchronized void cancel(boolean byClient)
	{
		cancelled = true;
		notified |= byClient;
		if (search != null && !search.isDone())
			search.cancel();
		else
			finish();
	}

	public synchronized void finish()
	{
		finished = true;
		notifyAll();
	}

	/** Writes the matches and the completion line (once) and finishes. */
	public synchronized void markCompleted(Search done, int threadNo, int state)
	{
		if (done != null)
			search = done;
		if (!completed && response != null) {
			completed = true;
			try {
				OutputStream os = response.getOutputStream();
				if (search != null) {
					for (Search.Match m : search.getMatches()) {
						StringBuffer line = new StringBuffer("data:").append(m.page).append(':');
						for (int i = 0; i < m.bounds.size(); i++) {
							Rectangle r = m.bounds.get(i);
							line.append(i > 0 ? ";" : "").append(r.x).append(',').append(r.y).append(',').append(r.width).append(',').append(r.height);
						}
						os.write(line.append(':').append(m.text == null ? "" : m.text).append('\n').toString().getBytes("UTF-8"));
					}
				}
				os.write(("Completion:" + (state == 2 ? "FAILED" : "OK") + ":" + id + "\n").getBytes());
				os.flush();
			} catch (IOException e) {
				servlet.log(logName + ": search " + id + " could not be sent: " + e.getMessage());
			}
		}
		finish();
	}

	/** Ends the search for good: a search that never reported is completed as cancelled. */
	public synchronized void complete()
	{
		if (!completed)
			markCompleted(search, -1, cancelled ? 3 : 2);
	}

	public synchronized void clearResults()
	{
		search = null;
	}

	public void addMatch(int page, Vector bounds, String text, SearchRequest request, int count, double resolution)
	{
		Search s = getSearch();
		if (s != null)
			s.addMatch(page, bounds, text, request, count, resolution);
	}

	public synchronized boolean isCancelled(SearchRequest request)
	{
		return cancelled;
	}

	public void notifyProgress(SearchRequest request)
	{
	}

	public void setProgress(double percent, SearchRequest request)
	{
		Search s = getSearch();
		if (s != null)
			s.setProgress(percent, request);
	}

	public void pageDone(SearchRequest request, double percent, int page, boolean hasMatch)
	{
		Search s = getSearch();
		if (s != null)
			s.pageDone(request, percent, page, hasMatch);
	}

	public void searchDone(SearchRequest request, int threadNo, int state)
	{
		Search s = getSearch();
		if (s != null)
			s.searchDone(request, threadNo, state);
		markCompleted(s, threadNo, state);
	}
}
