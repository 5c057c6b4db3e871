/*
 * These constructors pass source, number, arguments and text to ErrorMessage. Int arguments go
 * through numbers() first, and the forms without text pass null.
 */
package view.util;

public class ResourceUserMessage extends ErrorMessage {

	public ResourceUserMessage(String source, int number, String[] args, String text) {
		super(source, number, args, text);
	}

	public ResourceUserMessage(String source, int number, int[] args, String text) {
		super(source, number, numbers(args), text);
	}

	public ResourceUserMessage(String source, int number, int[] args) {
		this(source, number, args, null);
	}

	public ResourceUserMessage(String source, int number, String[] args) {
		this(source, number, args, null);
	}
}
