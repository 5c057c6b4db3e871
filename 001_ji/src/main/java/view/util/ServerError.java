/*
 * Server errors. The number-only forms pass a null source and text, and the full form converts int
 * arguments with numbers().
 */
package view.util;

public class ServerError extends ErrorMessage {

	public ServerError(int number) {
		super(null, number, null, null);
	}

	public ServerError(int number, String[] args) {
		super(null, number, args, null);
	}

	public ServerError(String source, int number, int[] args, String text) {
		super(source, number, numbers(args), text);
	}
}
