package ji.filter.jpeg2k.tile;

/** A tile of a JPEG 2000 image, decoded on its own. */
public class Tile {
}
