/*
 * Holds the metadata for one page of a served document, including its number, index, file name,
 * title, size, rotation and scale factors. It also keeps one map per zoom level, each created the
 * first time that level is asked for. Every accessor except toString is synchronized on the
 * instance, so threads can share one page object. The MIME type is not stored: it is looked up
 * from the file name in a static table.
 */
package app.streamer.servlet;

import java.util.HashMap;

public class PageInfo implements java.io.Serializable
{

	private static final long serialVersionUID = -6964626407569685657L;
	/**
	 * Starts at -1 until setPageIndex assigns a position, whereas pageNumber is fixed at
	 * construction.
	 */
	private int pageIndex = -1;
	private int pageNumber;
	private String fileName;
	private String title;
	private boolean enabled = false;
	private int width;
	private int height;
	private int rotation;
	/**
	 * Keyed by the Double zoom level; each value is a SerializableMap that getZoom creates on
	 * demand.
	 */
	private HashMap zooms = new HashMap();
	private double scaleX;
	private double scaleY;

	public PageInfo(int pageNumber)
	{
		this.pageNumber = pageNumber;
	}

	/**
	 * Repeated calls with an equal zoom level return the same map, so callers can fill it in
	 * place; the first call for, say, 1.5 stores and returns a new empty map wrapped around a
	 * fresh HashMap.
	 */
	public synchronized SerializableMap getZoom(double zoomLevel)
	{
		SerializableMap zoom;
		Double zoomKey = new Double(zoomLevel);
		zoom = (SerializableMap) zooms.get(zoomKey);
		if (zoom == null)
		{
			HashMap z = new HashMap();
			zoom = new SerializableMap(z);
			putZoom(zoomKey, zoom);
		}
		return zoom;
	}

	public synchronized void putZoom(Double d, SerializableMap map)
	{
		zooms.put(d, map);
	}

	/**
	 * Returns null when no file name is set, unlike mimeTypeFor, which falls back to octet-stream.
	 */
	public synchronized String getMimeType()
	{
		if (fileName != null)
		{
			return mimeTypeFor(fileName);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Flat array of extension and type pairs: each even index holds an extension and the next odd
	 * index holds its type.
	 */
	static final String[] mimeTypes = {
		"txt", "text/plain", "tif", "image/tiff", "tiff", "image/tiff", "bmp", "image/bmp", "gif",
		"image/gif", "jpg", "image/jpg", "jp2", "image/jp2", "png", "image/png", "djv", "image/djvu",
		"djvu", "image/djvu", "pdf", "application/pdf", "jpf", "application/pdf", "dib", "application/dib",
		"fob", "application/fob", "ant", "text/plain"};

	private static String mimeTypeFor(String filename)
	{
		String dummy = "application/octet-stream";
		if (filename != null)
		{
			for (int i = 0; i < mimeTypes.length; i += 2)
			{
				// Checks for a substring of the lower-cased name, and the first pair in table
				// order wins: "Scan.TIFF" contains "tif" and yields image/tiff, while a name
				// matching no entry falls through to octet-stream.
				if (filename.toLowerCase().indexOf(mimeTypes[i]) >= 0)
				{
					return mimeTypes[i + 1];
				}
			}
			return dummy;
		}
		else
		{
			return dummy;
		}
	}

	public synchronized String getTitle()
	{
		return title;
	}

	public synchronized boolean isEnabled()
	{
		return enabled;
	}

	public synchronized int getPageIndex()
	{
		return pageIndex;
	}

	public synchronized void setPageIndex(int i)
	{
		pageIndex = i;
	}

	public synchronized void setWidth(int width)
	{
		this.width = width;
	}

	public synchronized void setHeight(int height)
	{
		this.height = height;
	}

	public synchronized int getHeight()
	{
		return height;
	}

	public synchronized int getWidth()
	{
		return width;
	}

	public synchronized void setFileName(String name)
	{
		fileName = name;
	}

	public synchronized void setEnabled(boolean state)
	{
		enabled = state;
	}

	public synchronized void setTitle(String t)
	{
		title = t;
	}

	public synchronized double getScaleX()
	{
		return scaleX;
	}

	public synchronized double getScaleY()
	{
		return scaleY;
	}

	public synchronized void setScaleX(double scaleX)
	{
		this.scaleX = scaleX;
	}

	public synchronized void setScaleY(double scaleY)
	{
		this.scaleY = scaleY;
	}

	public synchronized int getRotation()
	{
		return rotation;
	}

	public synchronized void setRotation(int rotation)
	{
		this.rotation = rotation;
	}

	public String toString()
	{
		final StringBuffer sb = new StringBuffer("Page: " + pageNumber + ", " + fileName);
		sb.append(" - Size: " + width + ", " + height);
		if (zooms != null)
		{
			sb.append(" - numZooms: " + zooms.size());
		}
		return sb.toString();
	}

}
