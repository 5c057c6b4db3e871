package view.util;

import java.io.File;
import java.util.Locale;

/**
 * The product key a licence is checked for: the one given, else the name of the servlet
 * directory (last path element, lower case).
 */
public class ProductKeys
{
	public static String resolve(String productKey, String servletDirectory)
	{
		if (productKey != null && productKey.length() > 0) {
			return productKey;
		}
		return servletDirectory == null ? null : new File(servletDirectory).getName().toLowerCase(Locale.ENGLISH);
	}
}
