package ji.server.util.cl;

import java.util.Map;

import jibs.StringUtil;

public class jiPropertyBaseUtil
{
	/**
	 * if the parameter starts with the function name followed by a dot or a
	 * slash, strip off that prefix. For example, "demo.label" for the function
	 * "demo" becomes "label".
	 * 
	 * @param param
	 *            the parameter name
	 * @param funcName
	 *            the function name
	 * @return the local parameter name
	 */
	public static String getLocalParamName(String param, String funcName) 
	{
		String localParam = param;
	
		if (funcName != null)
		{
			// The prefix length includes the separator, so for "demo" it is 5.
			int viewspaceLen = funcName.length() + 1;
			// A dot prefix is stripped even when nothing follows, so "demo." gives "". A slash
			// prefix needs at least one following character, so "demo/" is kept unchanged.
			if ( param.startsWith(funcName + ".")
							|| (param.startsWith(funcName + "/") && param
											.length() > viewspaceLen)) {
				localParam = param.substring(viewspaceLen);
			}
		}
	
		return localParam;
	}

	/** 
	 * get the string value for the corresponding key. return the default if key not 
	 * found 
	 *  
	 * @param initParams the map of string -> string values
	 * @param key
	 * @param defaultValue
	 * @return the value in properties for the key, or defaultValue
	 */
	public static String getString(Map initParams, String key, String defaultValue)
	{
		String value = defaultValue;
		// The key is looked up in lower case. Only String values count; any other value type
		// yields the default.
		if (initParams != null && initParams.get(StringUtil.toLowerCase(key)) instanceof String) {
			// there is a value for this
			value = (String) initParams.get(StringUtil.toLowerCase(key));
		}
		return value;
	}

}
