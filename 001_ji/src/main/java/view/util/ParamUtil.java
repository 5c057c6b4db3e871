package view.util;

public class ParamUtil {

	/** The value of name=value in a parameter text ("a=1&pageNumber=3", optionally after "?"), or the default. */
	public static String getString(String params, String name, String def) {
		String v = QueryUtil.getParameter(params.indexOf('?') == -1 ? "?" + params : params, name);
		return v == null ? def : v;
	}
}
