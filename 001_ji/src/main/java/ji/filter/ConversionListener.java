package ji.filter;

import ji.image.PageBitmap;

/** A filter told of the end of a conversion. */
public interface ConversionListener {

	void conversionComplete(PageBitmap page);

	void conversionFailed(PageBitmap page, String message);
}
