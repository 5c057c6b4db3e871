/*
 * Keeps one set of session cookies per sign-in parameter set and attaches them to each request
 * context. init must run first, since it creates the cache. Subclasses fill signInUrl, browseUrl,
 * signInResource and defaultParams, which isReady checks. handleRequest reuses cached cookies
 * while a RemoteLogin against browseUrl reports them logged in. Otherwise it signs in again at
 * signInUrl and caches the new cookies.
 */
package app.streamer.servlet;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import ji.logging.jiLogger;
import view.util.ConfigStore;

import ji.streamer.client.RequestContext;

/**
 * Signs in to a remote application and caches the resulting session cookies per sign-in key.
 */
public abstract class CookieSessionHandler {
	private HashMap cookieCache;

	private boolean useRequestParams;

	protected jiLogger logger;
	protected String signInUrl;
	protected String signInResource;
	protected String browseUrl;
	protected String[][] defaultParams;
	
	public void init(ConfigStore config, boolean useRequestParams, jiLogger logger) {
		this.useRequestParams = useRequestParams;
		this.logger = logger;
		this.cookieCache = new HashMap();
	}

	public boolean isReady() {
		return signInResource != null && browseUrl != null && signInUrl != null;
	}

	public final void handleRequest(RequestContext context) {
		try {
			String[][] params = resolveParams(context, useRequestParams);
			// Without parameters, all requests share one cache entry keyed by signInUrl.
			Object key = (params==null || params.length==0) ? signInUrl : cacheKey(params);

			Cookie[] cookies = null;

			boolean signIn = false;

			// If we've already fired this one, reuse the cookies.
			
			cookies = (Cookie[]) cookieCache.get(key);
			
			if (cookies==null) {
				signIn = true;
			} else {
				// try Browse with reusing cookies.
				RemoteLogin login = new RemoteLogin(browseUrl, null, cookies, signInResource, logger);
				
				if (login.isLoggedIn()) {
					context.setCookies(cookies);
				} else {
					// Stale cookies are removed from the cache, but the cookies from the failed
					// browse are passed on to the new sign-in.
					cookieCache.remove(key);
					cookies = login.getCookies();
					signIn = true;
				}
			}
			
			if (signIn) {
				RemoteLogin login = new RemoteLogin(signInUrl, params, cookies, signInResource, logger);
				
				// If the sign-in fails, nothing is cached, and the context still receives the
				// browse cookies, if there are any.
				if (login.isLoggedIn()) {
					cookies = login.getCookies();
					cookieCache.put(key, cookies);
				}
			}
			
			if (cookies!=null) {
				context.setCookies(cookies);
			}
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * When request values are allowed, each default name is looked up in the request and falls
	 * back to its default value. For example, a default userId=a with userId=b in the request
	 * gives b. Otherwise defaultParams itself is returned.
	 */
	public final String[][] resolveParams(RequestContext context, boolean useRequestParams) {
		String[][] params = defaultParams;

		if (defaultParams != null) {
			if (useRequestParams) {
				params = new String[defaultParams.length][2];

				HttpServletRequest request = context.getRequest();

				for (int i = 0; i < params.length; i++) {
					params[i][0] = defaultParams[i][0];
					params[i][1] = request.getParameter(params[i][0]);

					if (params[i][1] == null) {
						params[i][1] = defaultParams[i][1];
					}
				}
			}
		}

		return params;
	}

	/**
	 * Arrays compare by identity, so the parameters are turned into nested lists, which compare by
	 * content and give equal keys for equal values.
	 */
	private static Object cacheKey(String[][] params) {
		List key = new ArrayList(params.length);
		for (int i = 0; i < params.length; i++) {
			key.add(params[i] == null ? null : Arrays.asList(params[i]));
		}
		return key;
	}

	
}
