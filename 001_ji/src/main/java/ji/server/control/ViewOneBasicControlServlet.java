package ji.server.control;

import java.util.ArrayList;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import ji.server.repository.LocalUploadControl;
import ji.server.util.InitException;
import view.util.BurnParameters;

/**
 * ViewOne server for a minimal system
 * operating from a simple file repository.
 */
public class ViewOneBasicControlServlet extends ViewOneControlServlet {

	private static final long serialVersionUID = -8229344311331526144L;

	private ArrayList permissionNames;

	/**
	 * @see javax.servlet.Servlet#init(ServletConfig)
	 */
	public void init(ServletConfig config) throws ServletException {

		// permissionNames is still null while super.init runs, because it is only filled in
		// afterwards.
		super.init(config);

		// set default permissions
		permissionNames = new ArrayList();
		permissionNames.add("defaultPermissions");

	}
	
	/**
	 * These defaults are set before the superclass's own defaults are applied.
	 */
	protected void setDefaultProperties(Properties props) {

		setDefaultProperty(props, "repositoryType", "file");

		// configure
		setDefaultProperty(props, "serverFunctions", "localUpload");
		setDefaultProperty(props, "docRepositoryRoot", "<servletroot>/WEB-INF/upload");
		setDefaultProperty(props, "temporaryRepository", "true");
		// The upload URL points back to this servlet through its fully qualified class name.
		setDefaultProperty(props, "uploadURL", "daejaservlet://" + ViewOneBasicControlServlet.class.getName());

		super.setDefaultProperties(props);

	}

	/**
	 * Create the controller for a basic file repository.
	 * @param controllerClassName class name of controller to be created
	 * @param params the configuration settings
	 */
	public ViewOneControlBase createFunctions(String controllerClassName, BurnParameters params) 
			throws InitException {
				
		// A LocalUploadControl is always returned; controllerClassName is passed on to it and does
		// not choose the class.
		return new LocalUploadControl(controllerClassName, params, this);
		
	}	

}
