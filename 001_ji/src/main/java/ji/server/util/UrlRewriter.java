package ji.server.util;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import ji.logging.jiLogManagerProxy;
import ji.logging.jiLogger;
import view.util.ConfigStore;
import view.util.NameValuePair;
import startji.logging.jiLogManager;

/**
* UrlRewrite rewrites the host part of URLs, either with a single host search and replace
* string or with a list of internal/external host mappings.
*/
public class UrlRewriter {

	private String  hostSearch;
	private String  hostReplace;
	private jiLogger logger;
	private List	hostMappings;		// internal to external

	/**
	* @param cs Configuration holding the search/replace strings and host mappings
	* @param logger Logger to log to
	*/
	public UrlRewriter(ConfigStore cs, jiLogger logger) {
		this(cs);
		this.logger = logger;
	} // end UrlRegsiter


	public UrlRewriter(ConfigStore cs) {
		this.hostSearch  = cs.getString("remapHostSearch");
		this.hostReplace = cs.getString("remapHostReplace");
		// Search without replace is rejected; replace without search is accepted but never
		// applied.
		if (hostSearch != null && hostReplace == null) {
			throw new IllegalArgumentException("remapHostSearch parameter specified without a corresponding remapHostReplace");
		}

		// When mappings exist, remapToExternal and remapToInternal use only them and ignore the
		// search/replace pair.
		hostMappings = ServerProperties.getParamPairs(cs, "internalHost", "externalHost");
		// Cleared here; the two-argument constructor sets the logger after this call returns.
		logger = null;
	} // end UrlRewriter

	/**
	*  At least one regular expression key has been provided for rewriting urls
	*/
	public boolean isRemapping() {
		return (this.hostReplace != null
					&& this.hostSearch != null) || !hostMappings.isEmpty();
	}

	/**
	* @param url A candidate url
	* @returns A remapped url if a match is found, else the url passed in
	*/
	public String remapToExternal(String url) {
		if (hostMappings.isEmpty()) {
			return remapWithLogging(url);
		}
		// Position 1 searches for the mapping name (internal) and replaces it with the value
		// (external); position 2 does the reverse.
		return remapUsingMappings(url, hostMappings, 1);
	}

	/**
	* For an external host, find the internal host name.
	*/
	public String remapToInternal(String url) {
		if (hostMappings.isEmpty()) {
			return remapWithLogging(url);
		}
		return remapUsingMappings(url, hostMappings, 2);
	}

	/**
	 * The first mapping that produces a result wins, so list order matters. Callers pass only a
	 * non-empty list, so rewrite is set before it is read.
	 */
	private String remapUsingMappings(String url, List hostMappings, int arrayPos) {
		Rewrite rewrite = null;
		NameValuePair mapping = null;
		Iterator iter = hostMappings.iterator();
		while (iter.hasNext()) {
			// Stop at the first mapping that matches
			mapping = (NameValuePair) iter.next();

			// Search for the external host and replace with the internal one when
			// remapping to internal, otherwise the other way round.
			if (arrayPos == 2) {
				rewrite = (new Rewrite(url, mapping.getValue(), mapping.getName(), logger));
			} else {
				rewrite = (new Rewrite(url, mapping.getName(), mapping.getValue(), logger));
			} // end if

			if (rewrite.remappedUrl != null) {
				break;
			}
		} // end while

		if (rewrite.remappedUrl != null) {
			return rewrite.remappedUrl;
		} else {
			return url;
		}
	} // end remapUsingMappings

	public String remapWithLogging(String url) {
		return remap(url, (logger != null), logger);
	}


	/**
	* Safe remapping method
	*/
	public String remap(String url, boolean log, jiLogger logger) {
		// Logging needs both the flag and a non-null logger.
		log = log && logger != null;
		Rewrite rewrite =
			new Rewrite(url, hostSearch, hostReplace, (log ? logger : null));
		if (rewrite.remappedUrl == null) {
			return url;
		} else {
			return rewrite.remappedUrl;
		}
	}

	public static UrlRewriter create(String logCategory, Properties cs) {
		return create(logCategory, new ConfigStore(cs));
	}

	public static UrlRewriter create(String logCategory, ConfigStore cs) {
		jiLogManagerProxy proxy = null;
		// Rewrites are logged only when trace 24 is on; otherwise no logger is attached.
		if (jiLogManager.isTrace(24)) {
			proxy = new jiLogManagerProxy(logCategory);
		}
		return new UrlRewriter(cs, proxy);
	}

	private class Rewrite {

		String remappedUrl;

		Rewrite(String url, String search, String replace, jiLogger logger) {
			boolean log = (logger != null);

			try {
				if (search != null) {
					if (replace != null) {

						// indexOf tests the search string literally, but replaceFirst treats
						// search as a regex and replace as a replacement pattern. A literal hit
						// that the regex does not match leaves the URL unchanged but non-null.
						if (url.indexOf(search) > -1) {
							remappedUrl = url.replaceFirst(search, replace);
							if (log) {
								logger.log("URLRewrite: Remapped " + url + " to "
									+ remappedUrl);
							}
						} else {
							if (log) {
								logger.log("URLRewrite: Unable to remap " + url
									+ ", search string not found");
							}
						}

					} else {
						if (log) {
							logger.log("URLRewrite: couldn't remap " + url
								+ ", no replace string found");
						} // end if
					} // end if
				}
			} catch (Exception e) {
				if (log) {
					logger.log("URLRewrite: Unable to remap " + url + ", " + e);
				}
			}
		} // end Rewrite

	} // end local class
} // end UrlRewrite
