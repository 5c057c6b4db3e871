package ji.filter.jpeg2k.tile;

import java.awt.image.BufferedImage;

/** A tile of a JPEG 2000 image, decoded on its own: its region (pixels) and, once decoded, its image. */
public class Tile {

	public int x, y, width, height;
	public BufferedImage image;

	public Tile(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
