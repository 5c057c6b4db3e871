/*
 * Pool entry that serves HTML through a viewer toolkit: getViewer casts the inherited document to
 * ViewerToolkit, and most methods forward a size, zoom, page or render request to it. acquire
 * creates that document lazily under the object's lock and reloads it when it is not yet loaded or
 * a reopen is asked for, and loadDocument switches the model to HTML mode with caching before the
 * inherited load runs.
 */
package ji.streamer.splitter;

import java.awt.Rectangle;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

import ji.document.DocumentFlags;
import ji.document.DocumentModel;
import ji.io.StreamException;
import view.toolkit.ViewerToolkit;
import ji.v1event.PageListener;

public class HtmlViewerSplitter extends SplitPoolEntry
{

	public HtmlViewerSplitter( HtmlSplitter params)
	{
		super(params);
	}

	public void showHtml( String uid, String userName, boolean scaleToFit) throws Exception
	{
		ViewerToolkit viewer = getViewer();
		viewer.setUserName(userName);
		viewer.setScaleToFit( scaleToFit);
		// A null id clears the viewer only when it holds content, so repeated null calls change
		// nothing.
		if (uid == null)
		{
			if (viewer.getContentId() != null)
			{
				viewer.setContentId( null);
				viewer.setHasContent( false);
				viewer.setAnnotation( null);
			}
		}
		else
		{
			Object currentId = viewer.getContentId();
			// Reloads only when the id changes: calling twice with the same uid reloads once.
			if (currentId == null || !currentId.equals(uid))
			{
				viewer.setContentId( uid);
				viewer.setHasContent( uid != null);

				viewer.reloadContent();
			}
		}
	}

	public void setScaledHeight( double height, double scaleFactor)
	{	// set the height of the page after viewer HTML is scaled
		getViewer().setAutoHeight( false);

		// Rounds up so the scaled page is never cut short; height 100.2 at factor 2 gives 200.4,
		// stored as 201.
		getViewer().setPageHeight( (int) Math.ceil(height * scaleFactor));
	}

	public void setSize( int width, int height)
	{	// set page size
		getViewer().setPageSize( width, height);		
	}
	
	public void applyOption( boolean enabled, int option)
	{
		getViewer().setOption( enabled, option);
	}

	public SplittableDocument acquire( PageListener listener, boolean open) 
	throws SplitterException, IOException, Exception
	{
		SplittableDocument doc = null;
		// Locking keeps two callers from both creating or loading the document.
		synchronized (this)
		{
			if (super.document == null)
			{
				super.document = createDocument( listener);
			}
			if (super.document != null && (!super.loaded || open))
			{
				loadDocument( super.title, super.sourceName, super.document, false);	
			}
			doc = super.document;
		}
		return doc;
	}
	
	/**
	 * The imagesOnly argument is not used; false is always passed on, and the flags are set first
	 * so they are in force during the load.
	 */
	protected void loadDocument( String fileName, String inputName,
			ViewerToolkit toolKit, boolean imagesOnly)
	throws StreamException, SplitterException, 
	FileNotFoundException, Exception
	{	// special case for loading HTML
	
		((DocumentModel)toolKit).htmlMode = true;
		toolKit.setFlag( DocumentFlags.CACHE_PAGES, true);
		toolKit.setFlag( DocumentFlags.CACHE_RESOURCES, true);
		super.loadDocument(fileName, inputName, toolKit, false);
	}
	
	public SplittableDocument splitAt( PageListener listener, 
			DocumentFlags flags, URL viewer)	
			throws SplitterException, IOException, Exception
	{
		// Calls SplitPoolEntry's acquire, not the override in this class, and never asks it to
		// reopen.
		SplittableDocument splitter = super.acquire(listener, false);
		ViewerToolkit toolKit = (ViewerToolkit) splitter;
		
		if (flags != null)
			toolKit.getSettings().apply( flags);
		toolKit.setFlag( DocumentFlags.LINK_TO_SOURCE, true);
		toolKit.setFlag( DocumentFlags.OPEN_IN_PLACE, true);
		toolKit.setPageUrl( viewer);

		return splitter;
	}

	protected boolean isSplittable( String inputName)
	{
		return true;
	}

	public Rectangle getBounds()
	{
		return getViewer().getContentBounds();
	}

	public void renderTo( OutputStream out, 
			Rectangle clip) throws IOException
	{
		getViewer().writeImage( out, clip);
	}
	
	public boolean selectPage( int page)
	{
		// Any exception from gotoPage is swallowed and reported as false.
		try 
		{
			getViewer().gotoPage( page);
			return true;
		}
		catch (Exception e) 
		{
			return false;
		}
	}

	public void setScale( double scale)
	{
		getViewer().setZoom( scale);
	}

	public void refresh()
	{
		getViewer().refreshView();
	}

	public ViewerToolkit getViewer()
	{
		return (ViewerToolkit) super.getDocument();
	}

	public void setFullScreen(boolean fullScreen)
	{
		// Only calls the setter when the state actually changes.
		if (getViewer().isFullScreen() != fullScreen)
		{
			getViewer().setFullScreen( fullScreen);
		}
	}
}
