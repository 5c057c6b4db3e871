package ji.image;

/** The page raster as the office decoder names it: the same sink as ImageRenderer. */
public interface RenderContext extends ImageRenderer {

	void setMode(int channels, boolean imageMask);
}
