package view.util;

/**
 * A numbered message with its arguments. Arguments given as int are themselves message numbers. The
 * localized texts are hidden resources that this code does not read, so every form of the message is the
 * number, its arguments and the default text the code gives.
 */
public class ErrorMessage implements ErrorInfo, UserMessage {

	private String source;
	private int number;
	private Object[] args;
	private String text;

	public ErrorMessage(String source, int number, Object[] args, String text) {
		this.source = source;
		this.number = number;
		this.args = args;
		this.text = text;
	}

	public ErrorMessage(String text) {
		this(null, 0, null, text);
	}

	static Object[] numbers(int[] ids) {
		if (ids == null)
			return null;
		Object[] o = new Object[ids.length];
		for (int i = 0; i < ids.length; i++)
			o[i] = "#" + ids[i];
		return o;
	}

	public int getNumber() {
		return number;
	}

	public String getSource() {
		return source;
	}

	public String getLogMessage() {
		StringBuffer sb = new StringBuffer();
		if (number != 0)
			sb.append('[').append(number).append(']');
		for (int i = 0; args != null && i < args.length; i++)
			sb.append(i == 0 ? " (" : ", ").append(args[i]).append(i == args.length - 1 ? ")" : "");
		if (text != null)
			sb.append(sb.length() > 0 ? " " : "").append(text);
		return sb.toString();
	}

	public String getMessageWithLanguage(String language) {
		return getLogMessage();
	}

	public String getMessageWithParentId(String parentId) {
		return getLogMessage();
	}

	public String toString() {
		return getLogMessage();
	}
}
