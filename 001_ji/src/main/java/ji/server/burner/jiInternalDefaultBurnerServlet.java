/*
 * Declares a servlet subclass that adds no behaviour of its own, so every request is handled by
 * the inherited redaction servlet code.
 */
package ji.server.burner;

/**
 * 
 * Internal servlet implementation.
 */
public class jiInternalDefaultBurnerServlet extends jiInternalDefaultRedactionServlet {

	private static final long serialVersionUID = 1L;

}
