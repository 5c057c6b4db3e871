/*
 * A mutable rectangle of four public doubles, stored exactly as given with no check, so a negative
 * width or height is kept as is.
 */
package ji.awt;

/** A rectangle in document units. */
public class Bounds {

    public double x;
    public double y;
    public double width;
    public double height;

    public Bounds(double x, double y, double width, double height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public String toString() {
        return "Bounds[x=" + x + ",y=" + y + ",width=" + width + ",height=" + height + "]";
    }
}
