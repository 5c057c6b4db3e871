package ji.awt;

/** A shift along x and y. */
public class Offset {

    public double dx;
    public double dy;
}
