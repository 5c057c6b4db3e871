package jibs;

/**
 * The MIME types of the documents the server can show.
 */
public class ViewableTypes
	{
	private static final String[] TYPES = { "text/plain", "image/tiff", "image/bmp", "image/gif", "image/jpeg", "image/jpg",
			"image/jp2", "image/png", "image/djvu", "application/pdf", "application/dib", "application/fob",
			"application/msword" };

	public static String[] getTypes()
		{
		return TYPES.clone();
		}
	}
