/*
 * Installs the platform-specific PDF redaction engine and stores the engine platform once that
 * succeeds. installEngine looks up the platform for the environment. installPlatformFiles then
 * runs an existing launcher with -v to check its version, or, if that check fails, downloads and
 * extracts the platform archive and checks again. After the platform files pass, a shared common
 * archive is extracted when the platform's resource directory is missing. installEngine returns
 * null on success or when already installed, and otherwise returns the failure text kept in
 * installError.
 */
package ji.server.burner;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import ji.document.DocumentModel;
import ji.io.DataSource;
import ji.logging.jiLogger;
import ji.res.MessageLookup;
import ji.res.ResourceInstaller;
import ji.server.platform.EnginePlatform;
import ji.server.platform.RedactionEngines;
import ji.server.tar.TarExtractor;
import ji.server.util.InitException;
import ji.server.util.ResourceNotFoundException;
import ji.server.util.ServerPaths;
import view.util.BoolParser;
import view.util.PlatformUtil;
import view.util.ProcessUtil;
import view.util.ResourceLocations;
import view.util.StringUtil;
import startji.zip.ZipExporter;

public class PdfRedactionInstaller {
	/**
	 * Set only after a successful install; once it is non-null, every later installEngine call
	 * logs and returns null at once.
	 */
	private EnginePlatform platform = null;
	/**
	 * Holds the last failure text and is returned by installEngine; the unsupported-platform
	 * message is appended on a new line to any earlier text rather than replacing it.
	 */
	protected String installError = null;

	/**
	 * Synchronized so two callers cannot install at once; the platform check below turns repeat
	 * calls into no-ops.
	 */
	public final synchronized String installEngine(jiLogger server,
												   DocumentModel model,
												   String env,
												   String resourceLocation,
												   String installDir) {
		if (this.platform!=null) {
			server.log("PDF Redaction Engine already installed");
			return null;
		}
		server.log("Installing PDF Redaction Engine");
		try {
	        EnginePlatform enginePlatform = RedactionEngines.findPlatform(env, server);

	        if (enginePlatform == null) {
				String arch = PlatformUtil.getOsName(env)
	                        + " "
	                        + PlatformUtil.getOsArch(env);

	            server.log("PDF to PDF Redaction not supported on this platform: "
	                           + arch);

		        String error = MessageLookup.format(1347,
	                                                   env,
	                                                   new String[] {arch});
	            // Two unsupported-platform calls in a row therefore return the same message twice,
	            // separated by a newline.
	            if (!StringUtil.isEmptyString(this.installError)) {
	                this.installError = this.installError + "\n" + error;
				} else {
	                this.installError = error;
				}
	            return this.installError;
			}
			if (this.installPlatformFiles(enginePlatform,
										  server,
										  model,
										  env,
										  resourceLocation,
										  installDir)) {
				this.platform = enginePlatform;
				return null;
			}
		} catch(Exception e) {
			// An exception message can be null, so toString is used as the fallback reason.
			this.installError = e.getMessage();
			if (this.installError == null) {
				this.installError = e.toString();
			}
			server.log(null, e);
		}
		// Reached when installPlatformFiles returned false without setting any message, so a
		// generic text is supplied.
		if (this.installError == null) {
			this.installError = "PDF Redaction Engine failed to install";
		}
		return this.installError;
	}

	public final File getInstallFile(String installDir, boolean executable) {
		return resolveInstallFile(installDir, this.platform, executable);
	}

	private File resolveInstallFile(String installDir,
									EnginePlatform platform,
									boolean executable) {
		File platformDir = getPlatformPath(installDir, platform);
		// Layout is installDir/<platform name>/<build number>/<executable or launch script>.
		return new File(platformDir, (executable)? platform.getExecutable()
												 : platform.getLaunchScript());
	}

	protected File getPlatformDir(String installDir, EnginePlatform platform) {
		return new File(installDir, platform.getName());
	}

	protected File getPlatformPath(String installDir, EnginePlatform platform) {
		return new File(getPlatformDir(installDir, platform),
						platform.getBuildNumber());
	}

	protected boolean installResources(EnginePlatform platform,
									   String resourceLocation,
									   String installDir,
									   boolean common,
									   jiLogger server,
									   DocumentModel model,
									   String env) throws InitException {
		String dirName = platform.getName();
		String resource = null;
		File platformDir = null;
		String uri = null;
		// Common resources come from the caller's resource location; platform archives come from
		// the resource base path of the server jar.
		if (common) {
			resource = "common-redax.zip";
			dirName += " - common";
			uri = resourceLocation;
		} else {
			resource = platform.getArchiveFile();
			uri = ResourceLocations.getServerJarName();
			try {
				uri = ServerPaths.getResourceBasePath(uri, server, true);
			} catch(ResourceNotFoundException re) {
				throw new InitException(re.getMessage());
			}
		}
		// Archives extract into the platform directory, not the build-number path, so the launcher
		// is found afterwards only if the archive itself holds the build-number folder.
		platformDir = getPlatformDir(installDir, platform);
		String dirPath = platformDir.getAbsolutePath();
		server.log("Platform resource: " + dirName);
		// The resource name is concatenated onto uri with no separator added.
		if (!BoolParser.isUrl(uri)) {
			server.log("Resource location is not a URL: " + uri);
			return false;
		}
		File bundle = null;
		URL resUrl = null;
		try {
			resUrl = new URL(uri + resource);
		} catch (MalformedURLException mue) {
			server.log("", mue);
			return false;
		}

		// Download target is the resource installer directory, resolved for env, plus the archive
		// file name.
		String path = ResourceInstaller.getInstallDir(env);
		path = DataSource.resolvePath(path, env);
		path += "/" + resource;
		try {
			ResourceInstaller.download(2,
									resource,
									resUrl.toString(),
									null,
									model,
									env,
									path,
									null,
									null,
									false);
			path = ResourceInstaller.getLocalPath(resource, bundle, env);
		} catch(Exception e) {
			// A failed download is only logged; path still holds the computed target, so
			// extraction is still attempted.
			server.log("Could not install PDF Redaction Engine", e);
		}
		if (path!=null) {
			bundle = new File(path);
			boolean unzipped = false;
			// Common archives are always treated as zips; a platform archive is a zip or a tar,
			// gzipped or not, and any other format leaves unzipped false.
			if ( platform.isZip() || common ) {
				unzipped = ZipExporter.extract(path, dirPath, null, false, null, env,
				                        false, false, null, true, false);
			} else if (platform.isTar()) {
				unzipped = TarExtractor.extract(path, dirPath, platform.isGzip(),
									null, env);
			}
			if (unzipped) {
				server.log("Extracted files from zip: " + path);
			} else {
				server.log("Failed to extract resources from " + path
						   + " to " + dirPath);
				// Only an extraction failure sets installError here; the other false returns leave
				// it as it was.
				this.installError = MessageLookup.format(1674, env,
						new String[] {bundle.getName()});
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	private final boolean installPlatformFiles(EnginePlatform platform,
											   jiLogger server,
											   DocumentModel model,
											   String env,
											   String resourceLocation,
											   String installDir)
			throws InitException {
		boolean status = false;
		// The launch script, not the executable, marks an existing install.
		File launcher = resolveInstallFile(installDir, platform, false);

		server.log("Checking whether Redaction Engine has already been installed.");

		if (launcher.exists()) {
			File setupScript = null;
			// When the platform names an executable, that file is passed as the setup script,
			// which verifyEngineVersion runs before the launcher.
			if (platform.getExecutable()!=null) {
				// Init scripts
				setupScript = resolveInstallFile(installDir,
														platform, true);
			}
			status = verifyEngineVersion(launcher,
										 setupScript,
										 platform.getVersion(),
										 true,
										 server,
										 env
										 );
		}
		if (!status) {
			server.log("PDF Redaction Engine needs installing.");
			// False selects the platform archive rather than the common one.
			if (installResources(platform, resourceLocation, installDir, false,
								 server, model, env)) {
				server.log("PDF Redaction Engine Platform specific files installed.");
				// Checked again after extraction, because a successful extract does not by itself
				// put the launcher at the expected path.
				if (launcher.exists()) {
					File setupScript = null;
					if (platform.getExecutable()!=null) {
						// Init scripts
						setupScript = resolveInstallFile(installDir,
							platform, true);
					}
					server.log("Verifying Platform specific PDF Redaction Engine install.");
					status = verifyEngineVersion(launcher,
												 setupScript,
												 platform.getVersion(),
												 true,
												 server,
												 env
												 );
				} else {
					status = false;
				}
			} else {
				status = false;
			}
		} else {
			server.log("PDF Redaction Engine already installed at: "
					   + launcher.getParentFile().getAbsolutePath());
		}
		// Common files are installed only after the platform files pass, and only when the
		// resource directory under the build path is missing.
		if (status) {
			// Attempt to install the common files
			String resourcesDirName = platform.getResourceDir();
			File platformPath = getPlatformPath(installDir, platform);
			File commonFilesPath = new File(platformPath, resourcesDirName);
			if (!commonFilesPath.exists()) {
				server.log("Installing PDF Redaction Engine Common files");
				boolean installed = installResources(platform,
								 resourceLocation,
								 installDir,
								 true,
								 server,
								 model,
								 env
								 );
				if (installed) {
					// A directory still missing after a successful extract is only logged; status
					// follows the installResources result.
					if (!commonFilesPath.exists()) {
						server.log("Failed to install Redaction Engine Resources at location: "
							   + commonFilesPath.getAbsolutePath());
					}
					status = installed;
				} else {
					server.log("Could not install Redaction Engine common files: "
							   + this.installError);
				}
			} else {
				server.log("Redaction Engine common files already installed.");
			}
		} else {
			server.log("Platform specific PDF Redaction Engine failed to install.");
		}
		return status;
	}

	/**
	 * Verifies Redax version number against external redax process.
	 * @return <code>boolean</code> Whether Redax version extracted from the start
	 * process matches the specified version number.
	 */
	private boolean verifyEngineVersion(File launcher, File setupScript,
										String version, boolean configureError,
										jiLogger logger, String env) {
		// Exec process
		try {
			if (setupScript!=null) {
				// Init scripts
				ProcessUtil.runScript(setupScript, env, logger);
			}
			// The launcher is run with -v, and its standard output is searched for the expected
			// version.
			String[] cmd = new String[]{
					launcher.getAbsolutePath(),
					"-v"
			};
			if (cmd[0]==null) {
				return false;
			}

			logger.log(ProcessUtil.toCommandLine(cmd));

			Process redax = ProcessUtil.exec(cmd, new boolean[] {true, false}, null,
												env, logger);

			ProcessUtil.ErrorReader eh =
				new ProcessUtil.ErrorReader(redax.getErrorStream(), env, logger);

			ProcessUtil.OutputReader sh =
				new ProcessUtil.OutputReader(redax.getInputStream(), env);

			// Both streams are drained on their own threads while waitFor blocks, so a full pipe
			// cannot stall the process; the joins make sure the text is complete before it is
			// read.
			eh.start();
			sh.start();

			int exitStatus = redax.waitFor();

			eh.join();
			sh.join();

			if (exitStatus != 0) {
				// redax error
				String errMsg = eh.getText();

				if (StringUtil.isEmptyString(errMsg)) {
					// Error text comes from stderr, then stdout, then the command path; for
					// example, exit code 2 with both streams empty logs "Error: <launcher path>,
					// exitcode: 2".
					errMsg = StringUtil.isEmptyString(sh.getText()) ? "Error: " + cmd[0] : "Error: " + sh.getText();
				}
				errMsg += ", exitcode: " + exitStatus;
				logger.log(errMsg);

				if (configureError) {
					this.installError = errMsg;
				}
			} else {
				// Check version from output stream
				logger.log("Finished retrieving PDF Redaction Engine version info");
				String versionText = sh.getOutput();
				logger.log("Version Text: " + versionText);
				// This is a substring match, so an expected version of 5.1 also accepts output
				// containing 5.10.
				if (versionText.indexOf(version) != -1) {
					return true;
				} else {
					logger.log("Invalid PDF Redaction Engine version");
				}
			}
		} catch (Throwable e) {
			// Any Throwable, including a failed exec or an interrupted wait, counts as a failed
			// check instead of propagating.
			logger.log("Error trying to retrieve redaction process version number: "
					   + e.toString());
			logger.log(null, e);
			if (configureError) {
				this.installError = e.toString();
			}
		}
		return false;
	}
}
