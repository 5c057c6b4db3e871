package ji.filter;

/** A filter whose availability depends on libraries it installs. */
public interface Availability {
}
