package ji.server.burner;

/**
 * This is a redirect servlet to ensure old users of the burner work.
 */
public class jiDefaultBurnerServlet extends jiDefaultRedactionServlet {

	/**
	 * Adds nothing; inherits the redaction servlet's loader target and Burner log name.
	 */
	private static final long serialVersionUID = 1L;

}
