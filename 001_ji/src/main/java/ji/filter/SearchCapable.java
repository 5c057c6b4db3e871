package ji.filter;

/** A filter whose documents can be searched. */
public interface SearchCapable {
}
