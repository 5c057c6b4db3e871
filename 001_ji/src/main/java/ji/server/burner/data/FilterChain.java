/*
 * Keeps DocumentFilter objects in the order they were added and accepts a document key only if
 * each of them accepts it. With no filters, accept returns true.
 */
package ji.server.burner.data;

import java.util.ArrayList;

import ji.server.burner.batch.DocumentFilter;

/**
 * Chains {@link DocumentFilter}s in AND fashion. 
 */
public class FilterChain
{

	ArrayList filters;
	
	public FilterChain()
	{
		this.filters = new ArrayList();
	}

	public void addFilter(DocumentFilter filter)
	{
		filters.add(filter);
	}

	public boolean accept(Object docKey)
	{
		DocumentFilter filter=null;
		int nFilters = filters.size();
		boolean flag = true;
		for( int i = 0; i < nFilters; i++ )
		{
			filter = (DocumentFilter)(filters.get( i ));
			// Once flag is false, && skips the accept calls of the remaining filters.
			flag = flag && filter.accept(docKey);
		}

		return flag;
	}
}
