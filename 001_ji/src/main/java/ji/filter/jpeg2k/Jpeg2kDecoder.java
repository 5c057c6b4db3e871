/*
 * Declares what a JPEG 2000 decoder provides: an init step, decoding a page image from a data
 * source for a conversion request, and decoding a single tile.
 */
package ji.filter.jpeg2k;

import ji.filter.ConversionRequest;
import ji.filter.jpeg2k.tile.Tile;
import ji.image.PageBitmap;
import ji.io.DataSource;

public abstract interface Jpeg2kDecoder
{
  public abstract PageBitmap decodeImage(DataSource source, ConversionRequest request, int page, Object param)
    throws Exception;

  public abstract void decodeTile(Tile tile, ConversionRequest request)
    throws Exception;

  public abstract void init()
    throws Exception;
}
