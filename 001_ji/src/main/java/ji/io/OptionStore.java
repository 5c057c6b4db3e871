package ji.io;

/**
 * The rendering options of a filter, answering the caller's default until one is set.
 */
public class OptionStore {

	private Boolean smoothing;
	private Integer resolution;

	public OptionStore(String context) {
	}

	public boolean getSmoothing(boolean defaultValue) {
		return smoothing != null ? smoothing : defaultValue;
	}

	public void setSmoothing(boolean smoothing) {
		this.smoothing = smoothing;
	}

	public int getResolution(int defaultValue) {
		return resolution != null ? resolution : defaultValue;
	}

	public void setResolution(int resolution) {
		this.resolution = resolution;
	}
}
