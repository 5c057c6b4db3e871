/*
 * Fills the sign-in settings of CookieSessionHandler from configuration. init builds the browse
 * and sign-in URLs and the default form parameters, including two sample browser times, and
 * isReady also requires every parameter value to be present.
 */
package app.streamer.servlet;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import ji.logging.jiLogger;
import view.util.ConfigStore;

/**
 * Builds the sign-in form parameters and URLs from the configuration.
 */
public class SignInHandler extends CookieSessionHandler {
	/**
	 * Shared by all instances and not thread-safe, so each use is synchronized on it.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("E MMM dd yyyy HH:mm:ss z (zzzz)"); 

	@Override
	public void init(ConfigStore config, boolean useRequestParams, jiLogger logger) {
		super.init(config, useRequestParams, logger);
		
		String userId = config.getString("userId");
		String password = config.getString("password");
		String base = config.getString("base");
		String originPort = config.getString("originPort");
		String appId = config.getString("appId");
		String originIp = null;
		String encodedSessionId = "null";
		String sessionId = "";
		String targetBase = base+":"+originPort+"/"+appId;
		String targetUrl = "Browse.jsp";
		signInResource = config.getString("signInResource");

		browseUrl = targetBase+"/"+targetUrl;
		signInUrl = targetBase+"/"+signInResource+"?eventTarget=signInModule&eventName=SignIn";
		
		int p = base.indexOf("//");

		if (p > 4) {
			p+=2;
			originIp = base.substring(p);
		}

		String browserTime1 = null;
		String browserOffset1 = null;
		String browserTime2 = null;
		String browserOffset2 = null;

		// January 1 and June 15 of the current year give the zone's offset in minutes at both
		// dates; for example, 3600000 ms becomes 60. A daylight-saving shift therefore shows up as
		// two different offsets.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.MONTH, Calendar.JANUARY);
		c.set(Calendar.DATE, 1);
		
		synchronized (dateFormat) { browserTime1 = dateFormat.format(c.getTime()); }
		browserOffset1 = Integer.toString(c.getTimeZone().getOffset(c.getTime().getTime())/60000);

		c.set(Calendar.MONTH, Calendar.JUNE);
		c.set(Calendar.DATE, 15);

		synchronized (dateFormat) { browserTime2 = dateFormat.format(c.getTime()); }
		browserOffset2 = Integer.toString(c.getTimeZone().getOffset(c.getTime().getTime())/60000);

		defaultParams = new String[][] {
			{ "userId", userId, },
			{ "password", password },
			{ "targetBase", targetBase, },
			{ "originPort", originPort, },
			{ "targetUrl", targetUrl, },
			{ "encodedSessionId", encodedSessionId },
			{ "originIp", originIp, },
			{ "sessionId", sessionId }, 
			{ "browserTime1", browserTime1 },
			{ "browserTime2", browserTime2 },
			{ "browserOffset1", browserOffset1 },
			{ "browserOffset2", browserOffset2 },
			{ "appId", appId},
		};
	}
	
	@Override
	public boolean isReady() {
        int found = 0;
	
	    // Counting stops at the first null value, so any missing configuration value, such as the
	    // password, makes the handler not ready.
	    for (int i=0; i<defaultParams.length; i++) {
	        if (defaultParams[i][1] == null) break;
	        found++;
	    }
	    	    
	    return found == defaultParams.length && super.isReady();
	}
}
