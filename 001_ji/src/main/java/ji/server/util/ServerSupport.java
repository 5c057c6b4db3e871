package ji.server.util;

import java.awt.GraphicsEnvironment;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

import ji.logging.jiLogger;
import ji.res.LicenseChecker;
import ji.res.MessageLookup;
import ji.server.ServerControl;
import ji.server.util.cl.WorkingDirectoryException;
import app.streamer.servlet.LicenseError;
import view.util.BoolParser;
import view.util.PlatformUtil;
import view.util.ProductKeys;
import startji.logging.jiLogManager;
import startji.util.StringUtils;

/**
 * Methods to support on server
 */
public class ServerSupport extends UrlCodec {

// -----------------------------------------------------------------------
// Messages
// -----------------------------------------------------------------------

	public static final String getMessage(int id, String lang, String category) {
		// Delegates with no lookups and isString false.
		return getMessage(id, (String[]) null, lang, category);
	}


	public static final String getMessage(int id, String[] lookups, String lang, String category) {
		return getMessage(id, lookups, false, lang, category);
	}

		/**
		* Get message with lookups
		*/
	public static final String getMessage(int id, String[] lookups, boolean isString, String lang, String category) {
		// Fallback text returned when the lookup throws; the exception is logged under the
		// category and never reaches the caller.
		String message = "Server Error";
		try {
			message = MessageLookup.getMessage(id, lookups, isString, lang, category);
		} catch (Exception e) {
			jiLogManager.handleException(category, e);
		} // end try
		return message;
	}

	/**
	*  Get message with numeric replacements
	*/
	public static final String getMessage(int id, int[] replacement, String lang, String category) {
		// Same fallback and logging as the string form, but for numeric replacements.
		String message = "Server Error";
		try {
			message = MessageLookup.getMessage(id, replacement, lang, category);
		} catch (Exception e) {
			jiLogManager.handleException(category, e);
		} // end try
		return message;
	}


	/**
	 * Unlike getMessage, a failed lookup is raised as an InitException wrapping the cause instead
	 * of returning the fallback text.
	 */
	public static String getMessageOrThrow(int id, String[] lookups, String lang, String category) throws InitException {
		String message = "Server Error";
		try {
			message = MessageLookup.getMessage(id, lookups, lang, category);
		} catch (Exception e) {
			throw new InitException(e);
		}
		return message;
	}


// -----------------------------------------------------------------------
// File/Dir Management
// -----------------------------------------------------------------------

	/**
	* Check that the given directory can be written to.
	*/
	public static final String resolveFile(String filename, File platformDir) {
		return ServerPaths.checkWritableDirectory(filename, platformDir);
	}

	/**
	* For a given class loader find the byte array for the version info resource
	* @param cl the class loader to use to find the artifact
	*/
	public static final byte[] readVersionInfo(ServerControl owningServer, ClassLoader cl) throws InitException {
		// The stream must come back non-null, otherwise start-up fails here.
		InputStream stream = ServerPaths.openSignatureStream(cl);
		if (stream == null) {
			throw new InitException("Could not find version info resource to check");
		}
		byte[] b = null;
		byte[] bOld = null;
		// The buffer grows by INCREMENT per pass and the bytes read so far are copied across.
		// After each read, total stays at most 1000*(multiplier-1), so reading up to INCREMENT at
		// offset total always fits. For a 2500-byte resource the reads return 1000, 1000 and 500,
		// and the fourth pass allocates 4000 bytes and stops.
		int numRead = 0, total = 0, multiplier = 0;
		final int INCREMENT = 1000;
		while (true) {
			multiplier++;
			bOld = b;
			b = new byte[INCREMENT*multiplier];
			// array copy from older to newer array
			for (int cc = 0; cc < total; cc++) {
				b[cc] = bOld[cc];
			}
			numRead = 0;
			// An IOException ends the loop like end of stream, so the caller may get a partial
			// array; an empty resource yields a zero-length array.
			try {
				numRead = stream.read(b, total, INCREMENT);
			} catch (IOException ioe) {
				// ignore and treat as end of stream
			}

			if (numRead > 0) {
				total += numRead;
			} else {
				break;
			}
		}

		try {
			stream.close();
		} catch (IOException ioe) {
			// ignore failure to close
		}

		// Trim to exactly total bytes, because the working buffer is always larger than the data.
		bOld = b;
		b = new byte[total];
		for (int cc = 0; cc < total; cc++) {
			b[cc] = bOld[cc];
		}
		return b;
	}




	/**
	* Get a File representing the directory that holds the signature resource.
	*/
	public static File extractResources(jiLogger logger, boolean deploy, String logCategory,
			ClassLoader cl, String sigFilename)
		throws InitException {
		// Stays null when the URL cannot be handled; that failure is logged, not thrown.
		File workDir = null;
		//
		// First find a url for the signature file.
		//
		URL sigUrl = null;
		try {
			sigUrl = ServerPaths.findResourceUrl(sigFilename, cl, logger, deploy);
		} catch (ResourceNotFoundException rnfe) {
			String filename = rnfe.getResourceName();
			// A missing signature file becomes an InitException whose lookup argument is the
			// resource name.
			throw new InitException(
				1674,
				new String[] { filename },
				"Failed to extract resources:  missing signature file - " + filename);
		} // end try

		try {
			// For a jar or zip protocol, the location is everything before the last '!'.
			String protocol = StringUtils.toLowerCase(sigUrl.getProtocol());
			// Any protocol whose name contains "jar" takes this branch, and it is tested before
			// zip.
			if (protocol.indexOf("jar") != -1) {
				if (logger != null) {
					logger.log("Processing jar protocol");
				}
				// The file of a jar url is itself the url of the jar
				String file = sigUrl.getFile();
				// For "jar:file:/a/b.jar!/sig", getFile() is "file:/a/b.jar!/sig", which parses as
				// a URL in its own right.
				URL jarUrl = new URL(file);

				if (logger != null) {
					logger.log("Inner resource location = " + jarUrl.toExternalForm());
				}
				if ("file".equals(jarUrl.getProtocol())) {
					file = jarUrl.getFile();
					// Cutting at the last '!' turns "/a/b.jar!/sig" into "/a/b.jar", so workDir is
					// the archive path itself; without a '!' the parent directory is used.
					if (file.lastIndexOf('!') > -1) {
						file = file.substring(0, file.lastIndexOf("!"));
					} else {
						file = new File(file).getParentFile().getAbsolutePath();
					}
					String fileDecoded = decodeWithPlus(file);
					workDir = new File(fileDecoded);
				} else {
					// only work with file based locations for jars
					throw new MalformedURLException("Failed to extract resources from jar: " + sigFilename + "\n" +
						"location provided " + jarUrl.toExternalForm());
				}
			} else if ("zip".equals(protocol) || "vfszip".equals(protocol)) {
				if (logger != null) {
					logger.log("Processing zip protocol");
				}
				String file = sigUrl.getFile();
				if (logger != null) {
					logger.log("Got file: " + file);
				}
				// zip and vfszip URLs carry the archive path directly and are cut at the last '!'
				// in the same way.
				if (file.lastIndexOf('!') > -1) {
					file = file.substring(0, file.lastIndexOf("!"));
				} else {
					file = new File(file).getParentFile().getAbsolutePath();
				}
				file = decode(file);
				workDir = new File(file);
			} else if ("file".equals(protocol) || "vfsfile".equals(protocol)) {
				if (logger != null) {
					logger.log("Processing file protocol");
				}
				// For file URLs workDir is the decoded path of the signature resource itself, not
				// its parent.
				String file = sigUrl.getFile();
				file = decode(file);
				workDir = new File(file);
			} else {
				throw new MalformedURLException("Could not extract resources from " + sigFilename + " using performance method" +
					" as protocol is not supported: " + sigUrl.toExternalForm());
			} // end if
		} catch (MalformedURLException mue) {
			// Report to the given logger when there is one, otherwise to the category log.
			if (logger != null) {
				logger.log("Failed to extract resources: invalid URL", mue);
			} else {
				jiLogManager.handleException(logCategory, mue);
			}
		}

		return workDir;
	}

	/**
	 * With a server, msg goes to log2 with the js flag and to the category log only when java is
	 * true. Without a server it always goes to the category log and both flags are ignored.
	 */
	private static final void logMessage(ServerControl owningServer, String logCategory, String msg,
						boolean js, boolean java) {
		if (owningServer != null) {
			owningServer.log2(msg, js);
			if (java) {
				jiLogManager.logText(logCategory, msg);
			}
		} else {
			jiLogManager.logText(logCategory, msg);
		}
	}

	/**
	* At startup ensure plaform working directory set up correctly
	*/
	public static final File prepareWorkingDirectory(String workingDirName, File workDir,
										String filename, ServerControl owningServer)
		throws InitException {
		// owningServer must be non-null here.
		jiLogger logger = owningServer.getLogger(true);
		boolean createIfNotPresent = jiLogManager.isTrace(21);
		try {
			return ServerPaths.createWorkingDirectory(workingDirName, workDir, filename, logger, createIfNotPresent);
		} catch (WorkingDirectoryException wde) {
			throw new InitException(wde);
		} // end try
	}

		/**
		* @param baseDir Base directory to look under.
		* @param name Name of the license file to look for.
		*/
	public static String checkLicenseFile(File baseDir, String name) {
		// Returns null when the license file exists, otherwise a message describing what is
		// missing.
		String message = null;
		if (!baseDir.exists()) {
			message =
				baseDir.getAbsolutePath() +
				" is not a valid directory for the license file";
		} else {
			String licName = BoolParser.getLicenseFileName(name);
			File licFile = new File(baseDir, licName);
			if (!licFile.exists()) {
				message =
					baseDir.getAbsolutePath()
						+ " does not contain a valid license file "
						+ licName;
			}
		}
		return message;
	}


	/**
	 * Search order: an explicit licPath, then the classpath, then propertyLicPath. A non-empty
	 * licPath that lacks the file throws at once and the later sources are not tried.
	 */
	public static synchronized String findLicenseFile(
		String licPath,
		String propertyLicPath,
		ClassLoader classLoader,
		String licName,
		ServerControl owningServer)
		throws LicenseError {
		String message;
		String error = null;
		StringBuffer msg = new StringBuffer("");

		if (!StringUtils.isEmpty(licPath)) {
			// check if licInstall contains license
			File licInstallDir = new File(licPath);
				message = ServerSupport.checkLicenseFile(licInstallDir, licName);
				if (StringUtils.isEmpty(message)) {
				return licPath;
			} else {
				throw new LicenseError(message);
			}
		} else {
			// owningServer is dereferenced on every path, so it must be non-null.
			owningServer.log2("No explicit license Path Defined", true);
		} // end if

		// check the classloader
		if (classLoader != null) {
			String name = BoolParser.getLicenseFileName(licName);
			URL url = classLoader.getResource(name);
			if (url != null) {
				String path = url.toString();
				owningServer.log2("License File found on the classpath: " + path,
						true
					);
				// Strips the file name from the resource URL. "file:/opt/conf/" plus the name
				// gives "file:/opt/conf/", a URL string, while the other branches return plain
				// paths.
				return path.substring(0, (path.length() - (name.length())));
			} // end if
		} else {
			owningServer.log3(
				"No classloader so cannot retrieve license file from classpath");
		} // end if

		if (!StringUtils.isEmpty(error)) {
			owningServer.log2(error, true);
			msg.append(error);
		}
		// check if property license path contains it
		if (!StringUtils.isEmpty(propertyLicPath)) {
			File licFile = new File(propertyLicPath);
			message = ServerSupport.checkLicenseFile(licFile, licName);
			if (StringUtils.isEmpty(message)) {
				return propertyLicPath;
			} else {
				msg.append("\n" + message);
				msg.append(
					"\nCould not find the license file "
						+ BoolParser.getLicenseFileName(licName));
				// A configured property path that lacks the file ends the search with the
				// accumulated messages.
				throw new  LicenseError(msg.toString());
			}
		}

		msg.append(
			"\nCould not find the license file " + BoolParser.getLicenseFileName(licName));
		throw new  LicenseError(msg.toString());
	} // end findLicenseFile

	/**
	* @param product the product name; taken from the servlet directory if empty
	* @return String message indicating problem with license failure, or null if is OK
	*/
	public static final String checkLicense(String servletDirectory, String product) {
		String licenseError = null;
		String prodKey = product;
		// An empty product is derived from the servlet directory in lower case, and prodKey is
		// passed on as null.
		if (StringUtils.isEmpty(product)) {
			product = PlatformUtil.getProduct(servletDirectory).toLowerCase();
			prodKey = null;
		}

		// Ignore Streamer platform.xxx.jiv2 files if is not a Streamer platform
		String artifact;
		boolean isStreamer = false;
		// Only products listed in Platforms.platforms are checked, by case-sensitive equals; any
		// other product returns null.
		for (int ii = 0; ii < Platforms.platforms.length; ii++) {
			artifact = Platforms.platforms[ii];
			if (product.equals(artifact)) {
				isStreamer = true;
				break;
			}
		}

		if (isStreamer) {
			// Any value of the ignorejicheck system property skips the check.
			// ServletProperties.loadProperties sets it from the servlet properties.
			if (System.getProperty("ignorejicheck") == null) {
				String artifactURI = "ji.server." + product + ".jiv2";
				String productKey = ProductKeys.resolve(prodKey, servletDirectory);
				if (StringUtils.isEmpty(artifactURI)) {
					licenseError = null;
				} else {
					licenseError = LicenseChecker.checkLicense(artifactURI, productKey,
						true, BoolParser.getLicenseMode(), false, servletDirectory);
				}

			} // ignore license requirement
		}
		return licenseError;
	} // end of checkLicense
	

  /**
   * Only Linux and Unix are probed; other platforms return without any check.
   */
  public static final void checkHeadless(ServerControl owningServer, final String logCategory)
      throws InitException {
		boolean threwError = false;
		if (PlatformUtil.isLinux(logCategory) ||
			PlatformUtil.isUnix(logCategory)) {

			// Load the default Toolkit in a separate thread with a timeout, as
			// loading it can hang when the DISPLAY environment variable points
			// to a non-existent X server.

			logMessage(owningServer, logCategory,
				"Checking for a default AWT Toolkit. This is for AWT Headless check", true, true);

			final Thread t = new Thread(new Runnable() {
					public void run() {
						Toolkit.getDefaultToolkit();
					}
				});

			t.start();

			// Polls every 10 ms, 500 times, for a timeout of about 5 seconds.
			int timeoutMillis = 5000;
			int counter = timeoutMillis/10;
			while (t.isAlive() && counter > 0) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException ie) {
				} // end try
				counter--;
			} // end while

			// If it has timed out then need to throw an exception saying can't start
			// server - DISPLAY env variable set but X server not running.
			if (counter == 0) {
				threwError = true;
				logMessage(owningServer, logCategory,
					"Timeout occurred while starting server." +
					" Possible reason: The DISPLAY environment variable points to a non-existent X server.",
					false, true);
				// stop the waiting thread
				t.interrupt();
				try {
					t.join(100);
				} catch (InterruptedException ie) {
				}
			} else {
				logMessage(owningServer, logCategory,
					"AWT Headless check for Default Toolkit succeeded - now do explicit headless check", true, true);
			} // end if counter == 0

			if (!GraphicsEnvironment.isHeadless()) {
				if (!threwError) {
					try {
						// Reading SystemColor.control is the GUI probe; any Throwable, including
						// an Error, counts as failure.
						SystemColor control = SystemColor.control;
						logMessage(owningServer, logCategory,
							"The server is running with a GUI.", true, true);
					} catch (Throwable t2) {
						threwError = true;
					} // end try
				} // end if
			} else {
				if (!threwError) {
					logMessage(owningServer, logCategory,
						"The server is NOT running with a GUI and been configured to run headless.", true, false);
				}
			}
			if (threwError) {
				String msg =
					"Problem occurred starting the servlet. "
					+ "The server is running on a system with no GUI and so the system property java.awt.headless"
					+ " needs to be set to true at startup";
				// Passing a null server sends this message to the category log only.
				logMessage(/* haven't logged to server */null, logCategory, msg, false, true);
					InitException ie = new InitException(msg);
					// Without a server the exception is thrown. With one it is passed to
					// handleError, and this method then returns normally.
					if (owningServer == null) {
						throw ie;
					} else {
						owningServer.handleError(ie);
					}
			} else {
				logMessage(owningServer, logCategory,
					"Server headless check has succeeded", true, true);
			}
		}
	} // end checkHeadless()



	/**
	* Compare a version with a revision. Returns -1 if the version is lower or the
	* revision is empty (all parts zero), 1 if the version is higher and 0 if equal.
	*/
	public static int compareVersions(String version, String revision,
		Object threadSyncObject)
		throws Exception {
		// version must be in the format n.n.n less than 3 components are set to zero.
		boolean err = false;
		// Up to three dot-separated parts are read and missing parts stay zero, so "2.5" becomes
		// {2, 5, 0}. StringTokenizer skips empty tokens, so "1..2" reads as {1, 2, 0}.
		int versionIndex = 0;
		StringTokenizer st = null;
		int[] versionInfo = { 0, 0, 0 };

		st = new StringTokenizer(version, ".");
		// An empty version or more than three parts is rejected.
		if (st.countTokens() <= 3 && st.countTokens() != 0) {
			try {
				while (st.hasMoreTokens()) {
					versionInfo[versionIndex++] =
						StringUtils.parseInt(st.nextToken(), 0);
				}
			} catch (NumberFormatException nfe) {
				err = true;
			}
		} else {
			err = true;
		}
		if (err == true) {
			throw new IllegalArgumentException(
				"Version number must be in major.minor.build format (n.n.n) "
					+ "with at miminum the major format present (valid examples: 1; 1.1; 1.1.1). "
					+ "Major, minor and build sections must have a minimum of one digit if present."
					+ "\nInvalid value: "
					+ version);
		}
		// Parse the manifest revision

		int[] rev = LicenseChecker.parseVersion(revision, true);

		// If all parts are zero then treat revision as empty revision (zero)
		if (((rev[0] + rev[1]) + rev[2]) == 0) {
			// An all-zero revision gives -1 for every version, including "0", so this never
			// returns 0.
			return -1;
		}

		// Compares major, then minor, then build. Version "2.1" against revision {2, 0, 9} returns
		// 1 at the minor part.
		if (versionInfo[0] < rev[0]) {
			return -1;
		} else if (versionInfo[0] > rev[0]) {
			return 1;
		}

		if (versionInfo[1] < rev[1]) {
			return -1;
		} else if (versionInfo[1] > rev[1]) {
			return 1;
		}

		if (versionInfo[2] < rev[2]) {
			return -1;
		} else if (versionInfo[2] > rev[2]) {
			return 1;
		}

		return 0;
	} // end compareVersions() 

}
