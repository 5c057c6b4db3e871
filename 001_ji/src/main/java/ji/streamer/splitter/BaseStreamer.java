/*
 * Holds the fixed settings of a streamer pool: a license session, title, url, priority, enabled
 * flag, timeout and parameter table, all set once in the constructor and only read afterwards. As
 * the Poolable factory, createItem builds a new SplitPoolEntry bound to this object on each call,
 * and checkLicense refuses use unless the session offers the streamer option.
 */
package ji.streamer.splitter;

import java.util.Hashtable;

import ji.io.LicenseSession;
import ji.pool.PoolItem;
import ji.pool.Poolable;
import view.toolkit.ToolkitConfig;

public class BaseStreamer implements Poolable, ToolkitConfig
{
	private String title;
	private String url;
	private LicenseSession options;
	private int priority;
	private boolean enabled;
	private long timeout;
	private Hashtable params;
	
	public BaseStreamer( LicenseSession source, String title, String url, 
			int priority, boolean enabled, long timeout, Hashtable params)
	{
		this.title = title;
		this.url = url;
		this.options =source; 
		this.priority = priority;
		this.enabled = enabled;
		this.timeout = timeout;
		this.params = params;
	}

	public String getFilePath()
	{
		return url;
	}

	public LicenseSession getSource()  
	{
		return options;
	}
	
	public void checkLicense() throws Exception
	{
		// A missing session fails the same way as an unavailable option.
		if (getSource() == null || !getSource().getOption("streamer").isAvailable())
			throw new Exception("Streamer option not available.");
	}

	public String getUserName()
	{
		return title;
	}
	
	public int getMaxSize()
	{ 
		return priority;
	}

	public Hashtable getProperties()
	{
		return params;
	}
	
	public boolean isEnabled()
	{
		return enabled;
	}

	public long getTimeout() 
	{ 
		return timeout;
	}

	public PoolItem createItem() throws Exception
	{
		return new SplitPoolEntry( this);
	}

	public boolean isCacheable()
	{
		return false;
	}
}
