/*
 * Servlet whose constructor names jiInternalFilenetRedactionServlet in ji.filenet.workplace as its
 * LoaderServlet target, with log name "Burner".
 */
package ji.filenet.workplace;

import jibs.LoaderServlet;

public class jiFilenetRedactionServlet extends LoaderServlet {

	private static final long serialVersionUID = -9177462835688231862L;

	public jiFilenetRedactionServlet() {
		super("ji.filenet.workplace", "jiInternalFilenetRedactionServlet");
	}

	@Override
	protected String getLogName() {
		return "Burner";
	}

}
