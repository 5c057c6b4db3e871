package ji.burn;

import java.util.EventObject;

public class jiBurnerEvent extends EventObject {

	String text = "";

	int percent = 0;

	/**
	 * Creates a burner event.
	 * 
	 * @param source
	 *            java.lang.Object
	 */

	public jiBurnerEvent(Object source, String t, int p) {

		super(source);

		text = t;
		percent = p;

	}

	/**
	 * Returns the event text.
	 */
	public final String getText() {
		return text;
	}

	/**
	 * Returns the progress percentage.
	 */
	public final int getPercent() {
		return percent;
	}

	@Override
	public final String toString() {

		String t = text;

		// The constructor stores t unchecked, so text can be null; print it as empty instead.
		if (t == null)
			t = "";

		return "jiBurnerEvent(\"" + t + "\"/percent=" + percent + ")";

	}

	/**
	 * Always returns null.
	 */
	public final Object getOject() {
		return null;
	}

	public final void releaseResources() {
	}

}
