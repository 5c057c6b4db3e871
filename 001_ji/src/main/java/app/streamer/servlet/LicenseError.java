package app.streamer.servlet;

import ji.server.util.InitException;

/**
 * 
 * The LicenseError class is the error raised for a license problem.
 *
 */
public class LicenseError extends InitException {
	
	/** Initialise the exception with a detail message
	 * @param detail the detail message
	 */
	public LicenseError(String detail) {
		// Every license error carries the same number 1352 together with the caller's detail.
		super(1352, detail);
	}
	
	/** Return the description
	 * @return a description of what the problem is
	 */
	@Override
	public String getErrorDescription() {
		return "License error.";
	}
	
	

}
