/*
 * Passes package ji.server.control and class ViewOneInternalUploadServlet to LoaderServlet as its
 * target, and reports "Burner" as its log name.
 */
package ji.server.control;

import jibs.LoaderServlet;

/**
 * ViewOneUploadServlet handles uploads to the server
 */
public class ViewOneUploadServlet extends LoaderServlet {

	private static final long serialVersionUID = 1L;

	public ViewOneUploadServlet() {
		super("ji.server.control", "ViewOneInternalUploadServlet");
	}

	@Override
	protected String getLogName() {
		return "Burner";
	}

}
