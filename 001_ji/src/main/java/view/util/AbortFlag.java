package view.util;

/** A flag one thread sets to ask another to stop, with an availability marker (e.g. for a one-time init). */
public class AbortFlag {

	private volatile boolean set;
	private volatile boolean available;

	public AbortFlag(boolean set) {
		this(set, true);
	}

	public AbortFlag(boolean set, boolean available) {
		this.set = set;
		this.available = available;
	}

	public boolean isSet() {
		return set;
	}

	public void set(boolean on) {
		set = on;
	}

	public boolean isAvailable() {
		return available;
	}

	public void setAvailable(boolean on) {
		available = on;
	}
}
