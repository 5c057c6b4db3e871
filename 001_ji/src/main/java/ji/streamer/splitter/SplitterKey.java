/*
 * Identifies a pooled splitter and decides whether an existing SplitPoolEntry may be reused.
 * matchesKey, equals and hashCode look only at the document id and shared flag, while matches also
 * weighs both clients' request types and the output name.
 */
package ji.streamer.splitter;

import ji.document.datasource.DataSource;
import ji.pool.PoolItem;
import ji.pool.PoolKey;
import ji.streamer.cache.DocumentStore;
import ji.streamer.client.DocumentRequestContext;
import ji.streamer.client.RequestContext;

public class SplitterKey implements PoolKey
{
	private String documentId;
	private DataSource dataSource;
	private boolean shared;
	private DocumentStore cache;
	private RequestContext client;
	private String outputName;
	private double zoom;

	public SplitterKey( String recId, DocumentStore cache, 
			boolean shared, RequestContext client, String outputName, double zoom)
	{
		this.documentId = recId;
		this.shared = shared;
		this.cache = cache;
		this.client = client;
		// With no client the data source stays null.
		if (client != null)
			this.dataSource = client.getDataSource();
		this.outputName = outputName;
		this.zoom = zoom;
	}
	public boolean matches( PoolItem task)
	{
		if (task instanceof SplitPoolEntry)
			return matchesTask( (SplitPoolEntry) task);
		return false;
	}
		
	public boolean matchesTask( SplitPoolEntry task)
	{	// a task can only be reused for the same document
		String fullPath = task.getTitle();
		// A task with no title never matches, even if this key's id is null.
		if (fullPath == null || !fullPath.equals( this.documentId))
			return false;

		// compare the request types of both clients
		SplitterKey key = (SplitterKey) task.getKey();
		if (key != null)
		{
			RequestContext keyClient = key.getClient();
			// If the task has no key or either side has no client, the id match alone decides.
			if (keyClient != null && this.client != null)
			{	
				// Clients of any other context type never match each other.
				if ((keyClient instanceof DocumentRequestContext) && 
						(this.client instanceof DocumentRequestContext))
				{
				int keyType = keyClient.getRequestType();
				// Type 107 on either side blocks reuse, and equal types match at once. Example:
				// 111 against 101 goes on to the output check, while 111 against any other type
				// fails.
				if (this.client.getRequestType() == 107 || 
					    keyType == 107)
					return false; 
				else
				if ( this.client.getRequestType() == keyType)
					return true;

				// different request types only match if both are 111 or 101
				if ((this.client.getRequestType() != 111 && 
					 this.client.getRequestType() != 101) ||
					(keyType != 111 && 
					 keyType != 101))
					return false;
				}
				else
					return false;

				// Reached only for two different types out of 111 and 101; an office output name
				// then blocks reuse.
				if (SplitPoolEntry.isOfficeMime( outputName))
					return false;
			}
		}
		return true;
	}
	
	public String getDocumentId() 
	{
		return documentId;
	}
	
	public DataSource getDataSource() 
	{
		return dataSource;
	}
	
	public DocumentStore getCache()
	{
		return cache;
	}
	
	public RequestContext getClient()
	{
		return client;
	}
	public String getOutputName()
	{
		return outputName;
	}
	public double getZoom()
	{
		return zoom;
	}
	/* (non-Javadoc)
	 * @see ji.pool.PoolKey#matchesKey(ji.pool.PoolKey)
	 */
	public boolean matchesKey( PoolKey key)
	{
		boolean matches = false;
		if (key instanceof SplitterKey)
		{
			SplitterKey other = (SplitterKey) key;
			// Two null ids match whatever their shared flags are, while a non-null id also needs
			// an equal shared flag.
			if (documentId != null)
			{
				if (documentId.equals( other.documentId) &&
					shared == other.shared)
					matches = true;
			}
			else
				matches = (other.documentId == null);
		}
		return matches;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((documentId == null) ? 0 : documentId.hashCode());
		// Uses the same two fields as equals; 1231 and 1237 are the Boolean hash values. Example:
		// a null id with shared true gives 31 * 31 + 1231 = 2192.
		result = prime * result + (shared ? 1231 : 1237);
		return result;
	}
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals( Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing classes keeps subclass instances from ever equalling a SplitterKey.
		if (getClass() != obj.getClass())
			return false;
		SplitterKey other = (SplitterKey) obj;
		if (documentId == null)
		{
			if (other.documentId != null)
				return false;
		}
		else 
		if (!documentId.equals( other.documentId))
			return false;
		if (shared != other.shared)
			return false;
		return true;
	}

}
