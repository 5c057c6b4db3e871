/*
 * Upload servlet built on the basic control servlet. A session is licensed when it has either the
 * upload or the control module, and "uploadURL" defaults to this class through the daejaservlet
 * scheme.
 */
package ji.server.control;

import java.util.Properties;

import ji.io.LicenseSession;
import ji.server.util.cl.ClassLoaderPropertySetter;

public class ViewOneInternalUploadServlet extends ViewOneBasicControlServlet
        implements ClassLoaderPropertySetter {

    private static final long serialVersionUID = 1L;

	@Override
	protected boolean isLicensed(LicenseSession session, String license) {
		return session.hasUploadModule() || session.hasControlModule() ;
	}


	@Override
	protected void setDefaultProperties(Properties p) {
		setDefaultProperty(p, "uploadURL",
			"daejaservlet://"+ViewOneInternalUploadServlet.class.getName());
		super.setDefaultProperties(p);
	}
}
