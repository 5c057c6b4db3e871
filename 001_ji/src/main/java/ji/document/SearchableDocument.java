package ji.document;

import ji.filter.search.SearchCallbacks;

/**
 * A document the streamer searches. The query is the writer's (a SearchStatusWriter's Search,
 * made from the SearchQuery PageServlet parses with SearchQuery.toRequest); the document reports
 * its pages, matches and end to the writer.
 */
public interface SearchableDocument {

	void search(SearchCallbacks writer, int limit, boolean allPages, int page, boolean notify);
}
