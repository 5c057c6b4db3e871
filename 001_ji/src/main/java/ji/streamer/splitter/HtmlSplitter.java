/*
 * BaseStreamer variant whose pool entries are HtmlViewerSplitter objects and whose license check
 * requires the HTML viewer option.
 */
package ji.streamer.splitter;

import java.util.Hashtable;

import ji.io.LicenseSession;
import ji.pool.PoolItem;

public class HtmlSplitter  extends BaseStreamer
{
	public HtmlSplitter(LicenseSession source, String password,
			Hashtable params, String user, long timeout, int overhead,
			boolean enabled) 
	{
		// Argument order differs from the base: user becomes the title, password the url and
		// overhead the priority.
		super(source, user, password, overhead, enabled, timeout, params);
	}

	public PoolItem createItem() throws Exception
	{
		return new HtmlViewerSplitter( this);
	}

	public void checkLicense() throws Exception
	{
		if (getSource() == null || getSource().isHtmlViewerAvailable()==false)
			throw new Exception("HTML Viewer option not available");
	}

}
