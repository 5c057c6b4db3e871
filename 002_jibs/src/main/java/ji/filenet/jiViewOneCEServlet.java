package ji.filenet;

import jibs.LoaderServlet;

public class jiViewOneCEServlet extends LoaderServlet {

	private static final long serialVersionUID = -2466649144512971496L;

	public jiViewOneCEServlet() {
		// Names jiInternalViewOneCEServlet in ji.filenet as the LoaderServlet target.
		super("ji.filenet", "jiInternalViewOneCEServlet");
	}

	@Override
	protected String getLogName() {
		return "Burner";
	}

}
