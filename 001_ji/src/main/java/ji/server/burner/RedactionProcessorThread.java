package ji.server.burner;

/**
 * One worker of the batch burn processor: runs each submitted task on its own thread and tells
 * the callback when the task is done.
 */
public class RedactionProcessorThread implements Runnable
{
	private final BurnCallback callback;
	private final int id;
	private final RedactionController manager;
	private Thread thread;
	private boolean running;
	/** The task being worked on, or null when idle. */
	public ScheduledRedactionTask work;

	public RedactionProcessorThread(BurnCallback callback, int id, RedactionController manager)
	{
		this.callback = callback;
		this.id = id;
		this.manager = manager;
	}

	public synchronized void start()
	{
		if (thread == null || !thread.isAlive()) {
			running = true;
			thread = new Thread(this, "RedactionProcessor-" + id);
			thread.setDaemon(true);
			thread.start();
		}
	}

	public synchronized void stop()
	{
		running = false;
		notifyAll();
	}

	/** The processor's number. */
	public int getId()
	{
		return id;
	}

	public synchronized void submit(ScheduledRedactionTask task)
	{
		work = task;
		notifyAll();
	}

	public void run()
	{
		while (true) {
			ScheduledRedactionTask task;
			synchronized (this) {
				while (running && work == null) {
					try {
						wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				if (!running) {
					return;
				}
				task = work;
			}
			try {
				task.burn();
			} catch (RuntimeException e) {
				manager.log("Redaction processor " + id + " failed", e);
			}
			callback.onEvent(this);
			synchronized (this) {
				if (work == task) {
					work = null;
				}
			}
		}
	}
}
