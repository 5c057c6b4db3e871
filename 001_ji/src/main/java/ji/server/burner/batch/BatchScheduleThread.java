package ji.server.burner.batch;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ji.logging.jiLogger;
import ji.server.burner.BurnException;
import ji.server.burner.RedactionController;
import ji.server.burner.ScheduledBurnProcessor;
import ji.server.burner.jiScheduledBurn;
import ji.server.control.ControlRedactionRequest;
import ji.server.util.ServerProperties;
import app.streamer.servlet.TimeUnit;
import view.util.ConfigStore;

/**
 * Polls once a second and runs dynamic and then static passes. Each pass runs only inside its
 * daily window on enabled weekdays, and no sooner than its next run time.
 */
public class BatchScheduleThread extends ScheduledBurnProcessor
{
	private boolean runStatic;
	private boolean runDynamic;
	private long staticFrequency;
	private long dynamicFrequency;
	private long delayToBurn;
	private long nextDynamicRun;
	private long nextStaticRun;
	private boolean weekdayRuns[];
	private long staticWindowStart;
	private long staticWindowEnd;
	private long dynamicWindowStart;
	private long dynamicWindowEnd;


	/**
	 * Constructor
	 */
	public BatchScheduleThread (ConfigStore store, RedactionController redactionController) throws BurnException
	{
		super (store, redactionController);
	}


	/**
	 * Main processing loop.
	 */
	@Override
	protected void cleanup()
	{
		// The loop ends when running is cleared, or when an error occurs while state is 2; state
		// is then set to 3.
		while (super.running)
		{
			// update state and redact documents
			super.state = 4;

			try
			{
				// check for dynamically created scheduled documents
				if (this.runDynamic)
				{
					this.runDynamicBurns();
				}

				// check for static documents
				if (this.runStatic)
				{
					this.processStaticBurns();
				}

				// sleep
				try
				{
					// This pause only paces polling. The actual run spacing comes from
					// nextStaticRun, nextDynamicRun and the frequencies. An interrupt is ignored
					// and the loop re-checks running.
					Thread.sleep (1000L);
				}

				catch (InterruptedException e)
				{
					// take that sleep
				}
			}

			// trap all errors
			catch (Throwable t)
			{
				// Catching Throwable keeps the thread alive after any error except in the state 2
				// case.
				t.printStackTrace();
				super.manager.log ("Unknown error processing burn job");
				super.manager.log (t.getMessage(), t);

				// reset state as required
				if (super.state == 5)
				{
					super.state = 1;
				}

				else if (super.state == 2)
				{
					super.state = 3;
					break;
				}
			}
		}
	}


	/**
	 * Initialise all parameters.
	 */
	@Override
	public void prepare() throws Exception
	{
		// Static runs are on and dynamic runs are off when these keys are absent.
		this.runStatic = ServerProperties.getBooleanParam (this.config, "run.static", true);
		this.runDynamic = ServerProperties.getBooleanParam (this.config, "run.dynamic", false);
		super.processing = ServerProperties.getBooleanParam (this.config, "detailedLogging", false);
		// Durations are used as milliseconds below. The static default is 15 seconds and the
		// dynamic default is 60 minutes.
		this.staticFrequency = ServerProperties.getDurationParam (this.config, "static.selection.frequency", 15L, TimeUnit.SECONDS, 1L, super.manager);
		this.dynamicFrequency = ServerProperties.getDurationParam (this.config, "dynamic.selection.frequency", 60L, TimeUnit.MINUTES, 1L, super.manager);
		// The fallback here is 300 seconds. Burns modified more recently than this are skipped.
		this.delayToBurn = ServerProperties.getDurationParam (this.config, "delay.to.burn", 300L, TimeUnit.SECONDS, 0L, super.manager);

		String startStatic = ServerProperties.getString (this.config, "static.start.time.HHmm", "00:00");
		String stopStatic = ServerProperties.getString (this.config, "static.stop.time.HHmm", "00:00");
		String startDynamic = ServerProperties.getString (this.config, "dynamic.start.time.HHmm", "00:00");
		String stopDynamic = ServerProperties.getString (this.config, "dynamic.stop.time.HHmm", "00:00");

		this.weekdayRuns = new boolean[7];
		this.weekdayRuns[0] = ServerProperties.getBooleanParam (this.config, "run.monday", true);
		this.weekdayRuns[1] = ServerProperties.getBooleanParam (this.config, "run.tuesday", true);
		this.weekdayRuns[2] = ServerProperties.getBooleanParam (this.config, "run.wednesday", true);
		this.weekdayRuns[3] = ServerProperties.getBooleanParam (this.config, "run.thursday", true);
		this.weekdayRuns[4] = ServerProperties.getBooleanParam (this.config, "run.friday", true);
		this.weekdayRuns[5] = ServerProperties.getBooleanParam (this.config, "run.saturday", true);
		this.weekdayRuns[6] = ServerProperties.getBooleanParam (this.config, "run.sunday", true);
		super.maxParallel = ServerProperties.getIntParam ((Map) this.config, "max.parallel.redactions", 5, (String) null, 1, (jiLogger) super.manager);

		// calculate the run windows
		Calendar reference = Calendar.getInstance();
		Calendar start = Calendar.getInstance();
		Calendar stop = Calendar.getInstance();
		Calendar accessor = Calendar.getInstance();
		// An unparsable time makes parse throw ParseException, which propagates out of prepare.
		SimpleDateFormat format = new SimpleDateFormat ("HH:mm");

		// static burning - check for times if defined
		if (this.runStatic)
		{
			this.nextStaticRun = System.currentTimeMillis();

			if (startStatic == null)
			{
				// -1 means no window, so only nextRun controls when a pass starts.
				this.staticWindowStart = -1;
				this.staticWindowEnd = -1;
			}

			else
			{
				// Only hour and minute are taken from the parsed time; copyDate then applies
				// today's date. For example, start "22:00" and stop "06:00" leave stop earlier
				// than start, so stop moves to 06:00 tomorrow.
				accessor.setTime (format.parse (startStatic));
				start.set (Calendar.HOUR_OF_DAY, accessor.get (Calendar.HOUR_OF_DAY));
				start.set (Calendar.MINUTE, accessor.get (Calendar.MINUTE));
				this.copyDate (reference, start);
				accessor.setTime (format.parse (stopStatic));
				stop.set (Calendar.HOUR_OF_DAY, accessor.get (Calendar.HOUR_OF_DAY));
				stop.set (Calendar.MINUTE, accessor.get (Calendar.MINUTE));
				this.copyDate (reference, stop);

				// advance the end date by one day if the same as the start or earlier
				if (startStatic.equals (stopStatic) || stop.getTimeInMillis() < start.getTimeInMillis())
				{
					stop.add (Calendar.DATE, 1);
				}

				this.staticWindowStart = start.getTimeInMillis();
				this.staticWindowEnd = stop.getTimeInMillis();
			}

			// Advancing at once moves a window that has already ended today on to the next run
			// day.
			this.advanceStaticSchedule();
		}

		// dynamic burning - check for times if defined
		if (this.runDynamic)
		{
			this.nextDynamicRun = System.currentTimeMillis();

			if (startDynamic == null)
			{
				this.dynamicWindowStart = -1;
				this.dynamicWindowEnd = -1;
			}

			else
			{
				accessor.setTime (format.parse (startDynamic));
				start.set (Calendar.HOUR_OF_DAY, accessor.get (Calendar.HOUR_OF_DAY));
				start.set (Calendar.MINUTE, accessor.get (Calendar.MINUTE));
				// start and stop are reused from the static block. copyDate resets their date,
				// which undoes any day added there.
				this.copyDate (reference, start);
				accessor.setTime (format.parse (stopDynamic));
				stop.set (Calendar.HOUR_OF_DAY, accessor.get (Calendar.HOUR_OF_DAY));
				stop.set (Calendar.MINUTE, accessor.get (Calendar.MINUTE));
				this.copyDate (reference, stop);

				// advance the end date by one day if the same as the start or earlier
				if (startDynamic.equals (stopDynamic) || stop.getTimeInMillis() < start.getTimeInMillis())
				{
					stop.add (Calendar.DATE, 1);
				}

				this.dynamicWindowStart = start.getTimeInMillis();
				this.dynamicWindowEnd = stop.getTimeInMillis();
			}

			this.advanceDynamicSchedule();
		}
	}


	/**
	 * Copies only year, month and day, so the hour and minute already set are kept.
	 */
	private void copyDate (Calendar source, Calendar dest)
	{
		dest.set (Calendar.YEAR, source.get (Calendar.YEAR));
		dest.set (Calendar.MONTH, source.get (Calendar.MONTH));
		dest.set (Calendar.DATE, source.get (Calendar.DATE));
	}


	/**
	 * Returns the given time moved on by one calendar day, keeping the local time of day.
	 */
	private long addDay (long time)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis (time);
		calendar.add (Calendar.DATE, 1);
		return calendar.getTimeInMillis();
	}


	/**
	 * Process static burn policies.
	 */
	private void processStaticBurns()
	{
		try
		{
			// The filters select burns with status 2, marked for the batch scheduler, last
			// modified at least delayToBurn ago.
			if (this.isInWindow (this.staticWindowStart, this.staticWindowEnd, this.nextStaticRun))
			{
				try
				{
					// find eligible burn policies that are ready for processing
					HashMap filters = new HashMap();

					// filters - burns with status 2 that are older than the wait period and are not review required
					filters.put ("burnStatus", new Integer[] {new Integer (2)});
					filters.put ("modToDate", new Date (System.currentTimeMillis() - this.delayToBurn));
					filters.put ("reviewRequired", Boolean.FALSE);
					filters.put ("Batch-Burn-Scheduler", Boolean.TRUE);

					Iterator it = this.manager.getScheduledBurnItems (filters).iterator();
					jiScheduledBurn burn;

					// process each eligible burn while the thread is running
					while (it.hasNext() && super.running)
					{
						burn = (jiScheduledBurn) it.next();

						try
						{
							// An exception for one burn is logged and does not stop the remaining
							// burns.
							this.processBurn (burn);
						}

						catch (Exception e)
						{
							e.printStackTrace();
							this.log (e.getMessage());
						}
					}
				}

				catch (BurnException e)
				{
					e.printStackTrace();
					this.log (e.getMessage());
				}
			}
		}

		// calculate the next run date
		finally
		{
			// Running this in finally moves nextStaticRun forward even after a failure. Otherwise
			// the pass would repeat on every one-second poll.
			this.advanceStaticSchedule();
		}
	}


	/**
	 * Calculate static next run date
	 */
	private boolean advanceStaticSchedule()
	{
		long today = System.currentTimeMillis();
		int updated = 0;
		boolean updateRequired = false;

		// correct for start and stop dates
		if (this.staticWindowStart != -1)
		{
			Calendar accessor = Calendar.getInstance();

			// Once the window has ended, both bounds shift by one calendar day, skipping
			// days that are not run days. If all seven run.* days are false, this loop never ends.
			if (today > this.staticWindowStart && today > this.staticWindowEnd)
			{
				this.staticWindowStart = this.addDay (this.staticWindowStart);
				this.staticWindowEnd = this.addDay (this.staticWindowEnd);
				accessor.setTime (new Date (this.staticWindowStart));

				// check for the next day that this thread should run - there must always be
				// at least one day available
				while (!this.isRunDay (accessor))
				{
					 this.staticWindowStart = this.addDay (this.staticWindowStart);
					 this.staticWindowEnd = this.addDay (this.staticWindowEnd);
					 accessor.setTime (new Date (this.staticWindowStart));
				}

				this.nextStaticRun = this.staticWindowStart;
				updateRequired = true;
			}
		}

		// check if system is delayed and so this frequency should be adjusted
		while (this.nextStaticRun < today)
		{
			// Catch-up example: nextStaticRun 40 s in the past with a 15 s frequency takes three
			// steps and ends 5 s ahead. The method returns true only when more than one step was
			// needed.
			updated++;
			this.nextStaticRun += this.staticFrequency;
			updateRequired = true;
		}

		// log the next run if required
		if (updateRequired && super.processing)
		{
			this.log ("Next static run at " + new Date (this.nextStaticRun));
		}

		return (updated > 1);
	}


	/**
	 * Process dynamic burn policies.
	 */
	private void runDynamicBurns()
	{
		// The result of getProcessName is discarded. With AbstractBatchScheduler it always throws,
		// and the exception is logged here.
		if (this.isInWindow (this.dynamicWindowStart, this.dynamicWindowEnd, this.nextDynamicRun))
		{
			try
			{
				((BatchBurnSettings) super.manager).getProcessName();
			}

			catch (BurnException e)
			{
				e.printStackTrace();
				this.log (e.getMessage());
			}
		}

		// calculate the next run date
		this.advanceDynamicSchedule();
	}


	/**
	 * Calculate dynamic next run date
	 */
	private boolean advanceDynamicSchedule()
	{
		long today = System.currentTimeMillis();
		int updated = 0;
		boolean updateRequired = false;

		// correct for start and stop dates
		if (this.dynamicWindowStart != -1)
		{
			Calendar accessor = Calendar.getInstance();

			if (today > this.dynamicWindowStart && today > this.dynamicWindowEnd)
			{
				this.dynamicWindowStart = this.addDay (this.dynamicWindowStart);
				this.dynamicWindowEnd = this.addDay (this.dynamicWindowEnd);
				accessor.setTime (new Date (this.dynamicWindowStart));
				updated = 1;

				// check for the next day that this thread should run - there must always be
				// at least one day available
				while (!this.isRunDay (accessor))
				{
					 this.dynamicWindowStart = this.addDay (this.dynamicWindowStart);
					 this.dynamicWindowEnd = this.addDay (this.dynamicWindowEnd);
					 accessor.setTime (new Date (this.dynamicWindowStart));
				}

				this.nextDynamicRun = this.dynamicWindowStart;
				updateRequired = true;
			}
		}

		// check if system is delayed and so this frequency should be adjusted
		updated = 0;

		// Same catch-up as the static schedule. The updated value set above is reset, so only
		// these steps count.
		while (this.nextDynamicRun < today)
		{
			updated++;
			this.nextDynamicRun += this.dynamicFrequency;
			updateRequired = true;
		}


		// log the next run if required
		if (updateRequired && super.processing)
		{
			super.manager.trace ("Next dynamic scheduling at " + new Date (this.nextDynamicRun));
		}

		return (updated > 1);
	}


	/**
	 * Return true if this is a designated run day.
	 */
	private boolean isRunDay (Calendar calendar)
	{
		// Index 0 is Monday through index 6 for Sunday, so Calendar.SUNDAY maps to 6.
		boolean result = true;

		switch (calendar.get (Calendar.DAY_OF_WEEK))
		{
			case Calendar.SUNDAY:
				result = this.weekdayRuns[6];
				break;

			case Calendar.MONDAY:
				result = this.weekdayRuns[0];
				break;

			case Calendar.TUESDAY:
				result = this.weekdayRuns[1];
				break;

			case Calendar.WEDNESDAY:
				result = this.weekdayRuns[2];
				break;

			case Calendar.THURSDAY:
				result = this.weekdayRuns[3];
				break;

			case Calendar.FRIDAY:
				result = this.weekdayRuns[4];
				break;

			case Calendar.SATURDAY:
				result = this.weekdayRuns[5];
				break;
		}

		return (result);
	}


	/**
	 * Return true if now lies in the specified time window.
	 */
	private boolean isInWindow (long windowStart, long windowEnd, long nextRun)
	{
		// The window start is inclusive and the end exclusive. Even inside the window, nothing
		// runs before nextRun.
		long now = System.currentTimeMillis();
		boolean result = false;

		// check if now no date specified
		if (windowStart == -1)
		{
			// so everything available
			result = (now >= nextRun);
		}

		else if (windowStart <= now && windowEnd > now)
		{
			// check for waiting time
			result = (now >= nextRun);
		}

		return (result);
	}


	public void attach (ControlRedactionRequest request) throws BurnException
	{
		// Control requests are not supported by this processor and are always rejected.
		throw new BurnException ("Invalid usage");
	}
}
