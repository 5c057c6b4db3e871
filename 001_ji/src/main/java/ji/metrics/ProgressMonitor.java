package ji.metrics;

/**
 * Progress through a number of items, each passing through a number of stages, with an estimate
 * of the time still needed.
 */
public class ProgressMonitor {

	private long startTime;
	private int total;
	private int stages;
	private int done;
	private int stage;

	public void start(int total, int stages) {
		this.total = total;
		this.stages = stages;
		this.done = 0;
		this.stage = 0;
		this.startTime = System.currentTimeMillis();
	}

	/** Items finished so far; the stage count starts again for the next item. */
	public void setProgress(int done) {
		this.done = done;
		this.stage = 0;
	}

	/** Stages of the current item finished so far. */
	public void setStage(int stage) {
		this.stage = stage;
	}

	/** Milliseconds still needed at the rate so far; -1 before any progress. */
	public long getEstimate() {
		double fraction = total <= 0 ? 0 : (done + (stages > 0 ? (double) stage / stages : 0)) / total;
		if (fraction <= 0) {
			return -1;
		}
		long elapsed = System.currentTimeMillis() - startTime;
		return Math.max(0, (long) (elapsed / Math.min(fraction, 1.0) - elapsed));
	}
}
