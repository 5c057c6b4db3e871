package ji.filenet;

import jibs.LoaderServlet;

public class jiViewOneCEServlet extends LoaderServlet {

	private static final long serialVersionUID = -2466649144512971496L;

	public jiViewOneCEServlet() {
		// Names jiViewOneInternalCEServlet in ji.filenet as the LoaderServlet target.
		super("ji.filenet", "jiViewOneInternalCEServlet");
	}

	@Override
	protected String getLogName() {
		return "Burner";
	}

}
