package ji.server.servlet;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import app.streamer.servlet.BaseServlet;
import ji.io.StreamUtils;
import ji.net.multipart.MimeTypes;
import view.util.BoolParser;

import startji.logging.jiLogManager;

/**
 * A servlet that includes files in the workspace into the output stream.
 *
 * 
 */
public class FileServlet extends BaseServlet {
	private String rootPath;
	
	protected String getServerLicenseName() {
		return "File Service";
	}
	
	/**
	 * Initializes the servlet.
	 *
	 * @param config ServletConfig
	 * @throws ServletException
	 */
	public void init(final ServletConfig config) throws ServletException {
		super.init(config);
		
		// Defaults to /v1files, which is resolved inside the webapp, not on the server's file
		// system root.
		String location = config.getInitParameter("v1filesLocation"); 
		if (location == null) {
			location = "/v1files";
		}
		this.rootPath = location;
	}
	
    /**
     * Responsible for including an item in the data stream.  If no local file system resource can be found
     * for referenced resource, it will attempt to read the resource as a stream using the servlet context.
     */
	protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		
		final boolean trace = jiLogManager.isTrace(24);
		boolean found = false;
		
		if (trace) {
			this.log("Resource not included in ViewONE, searching within the webapp");
		}
		
		// A blank root, or a .. segment in the path info, skips straight to the 404.
		if (!BoolParser.isBlank(this.rootPath) && !hasParentSegment(request.getPathInfo())) {
			
			File file = new File(this.rootPath, request.getPathInfo());
			
			if (trace) {
				this.log("Searching for the following path in the webapp: " + file.getPath());
			}
			
			// getRealPath returns null when the webapp is not unpacked. In that case the file is
			// read as a context resource instead.
			final String path = this.getServletContext().getRealPath(file.getPath());
			InputStream resourceStream = null;
			long lastModified = -1;
			// if path isn't null, then we're not bundled into a war file
			if (path != null) {
				
				if (trace) {
					this.log("Filesystem path could be constructed: " + path);
				}
				
				file = new File(path);
				if (file.exists() && file.isFile()) {
					
					if (trace) {
						this.log("File located: " + path);
					}
					
					//Handle "If-Modified-Since"
					long ifModifiedSince = request.getDateHeader("If-Modified-Since");
					lastModified = file.lastModified();

					// HTTP dates carry whole seconds, so the file time is truncated before
					// comparing. For example, 12345678 ms compares as 12345000. A missing header
					// gives -1, which never passes.
					if (ifModifiedSince >= ((lastModified / 1000) * 1000)) {
						
						if (trace) {
							this.log("File has not been modified since last request: " + path);
						}
						/* If an entry has not been modified since the date 
			             in the If-Modified-Since header, the server 
			             should return a 304 (SC_NOT_MODIFIED) response */
						response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
						return;
					}

					// When a Last-Modified header is already set, the method returns without
					// writing a body.
					if (response.containsHeader("Last-Modified")) {
						return;
					}

					if (lastModified >= 0) {
						response.setDateHeader("Last-Modified", lastModified);
					}

					@SuppressWarnings("unused")
					final BufferedInputStream dummy = new BufferedInputStream(new FileInputStream(path));
					dummy.close();
					response.setContentLength(new Long(file.length()).intValue());

					resourceStream = new BufferedInputStream(new FileInputStream(path));

					response.setContentLength((int) file.length());
				}
			} else {
				
				if (trace) {
					this.log("A real filesystem path could not be constructed. Suggests this is a war file, so attempting retrieve a resource stream file: " + file.getPath());
				}
				resourceStream = this.getServletContext().getResourceAsStream(file.getPath());
			}		
			if (resourceStream != null) {
				response.setContentType(MimeTypes.getContentType(file.getName()));
				StreamUtils.copyStream(resourceStream, response.getOutputStream(), 8 * 1024);
				found = true;
				if(trace) {
					this.log("Resource requested found and streamed to the response.");
				}
			}
		}

		/* if nothing was served, throw 404 */
		if(!found) {
			if(trace) {
				this.log("Resource requested could not be found");
			}
			// sendError is skipped once bytes have been committed.
			if(!response.isCommitted()) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
			}
		}

	}

	/**
	 * Splits on both / and \ so a .. segment is found with either separator. A null path counts as
	 * having none.
	 */
	private static boolean hasParentSegment(final String path) {
		if (path == null) {
			return false;
		}
		final String[] segments = path.split("[/\\\\]");
		for (int i = 0; i < segments.length; i++) {
			if ("..".equals(segments[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the build version; this servlet provides none.
	 * @return null
	 */
	@Override
	protected String getBuildVersion() {
		return null;
	}
}
