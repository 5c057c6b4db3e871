package view.util;

public class ArrayFormatter {

	/** "a, b, c"; null gives "null". */
	public static String format(String[] values) {
		if (values == null)
			return "null";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < values.length; i++)
			sb.append(i == 0 ? "" : ", ").append(values[i]);
		return sb.toString();
	}

	/** A copy of the array with the two values added at the end. */
	public static String[] append(String[] values, String a, String b) {
		String[] r = new String[values.length + 2];
		System.arraycopy(values, 0, r, 0, values.length);
		r[values.length] = a;
		r[values.length + 1] = b;
		return r;
	}
}
