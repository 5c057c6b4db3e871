/*
 * Servlet whose constructor names jiInternalDefaultRedactionServlet in ji.server.burner as its
 * LoaderServlet target, with log name "Burner".
 */
package ji.server.burner;

import jibs.LoaderServlet;

public class jiDefaultRedactionServlet extends LoaderServlet {

	private static final long serialVersionUID = -6427483983949309336L;

	public jiDefaultRedactionServlet() {
		super("ji.server.burner", "jiInternalDefaultRedactionServlet");
	}

	@Override
	protected String getLogName() {
		return "Burner";
	}

}
