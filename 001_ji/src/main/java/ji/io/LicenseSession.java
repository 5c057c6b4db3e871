package ji.io;

import java.net.URL;

import ji.res.LicenseChecker;

/**
 * The licence a server runs under. This build accepts no licence: whatever licence file is
 * named, the session is invalid, inactive and grants no option, and every check answers with
 * the refusal message.
 */
public class LicenseSession
{
	private final String licensePath;
	private String platform;

	/**
	 * @param context     trace flag or context of the caller (not used for the decision)
	 * @param licensePath the licence file
	 * @param verbose     not used for the decision
	 */
	public LicenseSession(Object context, String licensePath, boolean verbose)
	{
		this.licensePath = licensePath;
	}

	public void initialize(String logName, Object eventSink, boolean silent)
	{
	}

	/** The error of the loaded licence: always the refusal. */
	public String getError()
	{
		return getMessage();
	}

	public String validate(String logName, URL codebase, boolean silent)
	{
		return getMessage();
	}

	/** The refusal for a request from the given code base. */
	public String checkRequest(Object codebase, Object encoding)
	{
		return getMessage();
	}

	public String getMessage()
	{
		return LicenseChecker.REFUSED + (licensePath != null ? " (" + licensePath + ")" : "")
			+ (platform != null ? " [" + platform + "]" : "");
	}

	public void setPlatform(String platform)
	{
		this.platform = platform;
	}

	public boolean isInvalid()
	{
		return true;
	}

	public boolean isActive()
	{
		return false;
	}

	public License getLicense(String name)
	{
		return new License();
	}

	public License getOption(String name)
	{
		return new License();
	}

	public License hasFeature(String name)
	{
		return new License();
	}

	public boolean isHtmlViewerLicensed()
	{
		return false;
	}

	public boolean isHtmlViewerAvailable()
	{
		return false;
	}

	public boolean hasUploadModule()
	{
		return false;
	}

	public boolean hasControlModule()
	{
		return false;
	}
}
