package ji.parser.xml.tag;

import java.util.Iterator;
import java.util.List;

import ji.parser.xml.XmlNode;
import ji.parser.xml.type.jiXMLDataNode;

/**
 * A numbered message with its arguments, kept in the tree so it is saved with its document:
 * {@code <message number="n" translate="true" type="t"><arg>..</arg>server text</message>}.
 * The text for the number is looked up by those that show it.
 */
public class jiMessageNode extends jiXMLDataNode {
	private static final long serialVersionUID = 1L;

	public jiMessageNode() {
		super("message");
	}

	public jiMessageNode(int number) {
		this();
		setMessageConstant(number);
	}

	public jiMessageNode(int number, String arg) {
		this(number, arg == null ? null : new String[] {arg});
	}

	public jiMessageNode(int number, String[] args) {
		this(number);
		setMessageArgs(args);
	}

	public jiMessageNode(int number, String[] args, String serverMessage) {
		this(number, args);
		setServerMessage(serverMessage);
	}

	public jiMessageNode(int number, String[] args, boolean translateArgs) {
		this(number, args);
		setTranslateArgs(translateArgs);
	}

	/** A copy of the message, or null for none. */
	public static jiMessageNode createMessageNode(jiMessageNode source) {
		if (source == null)
			return null;
		jiMessageNode copy = new jiMessageNode(source.getMessageConstant(), source.getMessageArgs());
		copy.setTranslateArgs(source.isTranslateArgs());
		copy.setServerMessage(source.getText());
		copy.setAttribute("type", source.getAttribute("type"));
		return copy;
	}

	/** Message 1425, the data store error, naming the exception's message. */
	public static jiMessageNode dataStoreError(Exception e) {
		return new jiMessageNode(1425, String.valueOf(e.getMessage()));
	}

	public int getMessageConstant() {
		String n = getAttribute("number");
		return n == null ? -1 : Integer.parseInt(n);
	}

	public void setMessageConstant(int number) {
		setAttribute("number", String.valueOf(number));
	}

	public void setMessageConstant(String number) {
		setMessageConstant(Integer.parseInt(number.trim()));
	}

	public boolean isArgsPresent() {
		return getChildCount("arg") > 0;
	}

	public String[] getMessageArgs() {
		List list = getChildren("arg");
		if (list == null || list.isEmpty())
			return null;
		String[] args = new String[list.size()];
		int n = 0;
		for (Iterator i = list.iterator(); i.hasNext();)
			args[n++] = ((XmlNode) i.next()).getText();
		return args;
	}

	public void setMessageArgs(String[] args) {
		List list = getChildren("arg");
		if (list != null)
			list.clear();
		for (int i = 0; args != null && i < args.length; i++) {
			XmlNode arg = new XmlNode("arg");
			arg.setText(args[i]);
			addChild(arg);
		}
	}

	/** Whether the arguments are message numbers themselves. */
	public boolean isTranslateArgs() {
		return "true".equals(getAttribute("translate"));
	}

	public void setTranslateArgs(boolean translate) {
		setAttribute("translate", translate ? "true" : null);
	}

	public boolean isServerMessagePresent() {
		return getText() != null;
	}

	public void setServerMessage(String message) {
		setText(message);
	}

	public void setType(String type) {
		setAttribute("type", type);
	}

	/** The server text if there is one, else the number and its arguments. */
	public String getLogMessage() {
		if (isServerMessagePresent())
			return getText();
		StringBuilder b = new StringBuilder(String.valueOf(getMessageConstant()));
		String[] args = getMessageArgs();
		for (int i = 0; args != null && i < args.length; i++)
			b.append(i == 0 ? ": " : ", ").append(args[i]);
		return b.toString();
	}
}
