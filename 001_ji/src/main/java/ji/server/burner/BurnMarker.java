/*
 * Defines an empty type whose implementers need to provide no methods.
 */
package ji.server.burner;

public interface BurnMarker {
	
}
