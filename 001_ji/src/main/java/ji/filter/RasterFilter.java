package ji.filter;

/** A filter whose pages are raster images. */
public interface RasterFilter {
}
