package ji.burn;

public class jiBurnFailedException extends Exception {

	/**
	 * Defaults to false; only setLostSocket changes it, so the thrower must set it explicitly.
	 */
	boolean lostSocket = false;

	/**
	 * Constructs a Burn failed exception with the specified detail message.
	 * 
	 * @param s
	 *            the detail message
	 */
	public jiBurnFailedException(String s) {
		super(s);
	}

	public void setLostSocket(boolean v) {
		lostSocket = v;
	}

	public boolean isLostSocket() {
		return (lostSocket);
	}
}
