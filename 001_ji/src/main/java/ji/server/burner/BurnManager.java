/*
 * Keeps scheduled burns as files in the burn directory and serves them back to callers. `init`
 * sets the log writer id. Then `initialise` or `createDirectories` fixes `directories` and points
 * `ScheduledBurnStore` at `directories[1]`, so one of them must run before any burn is saved,
 * read, listed or deleted. New burns get ids from `nextId` when saved. Listing scans the directory
 * and filters each restored burn. Burn locks and the process-area lock live only in this
 * instance's memory. All logging goes through `jiLogManager` under `logWriterId`.
 */
package ji.server.burner;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ji.logging.jiLogger;
import ji.parser.xml.tag.jiMessageNode;
import ji.server.burner.data.RedactionPolicyWrapper;
import ji.server.burner.xml.jiDocumentDataNode;
import ji.server.repository.DocumentRepository;
import view.util.ConfigStore;

import startji.logging.jiLogManager;

/**
 * Base of the redaction persistences: scheduled burns kept as files ({@code <id>.brn}) with their
 * status files in the burn directory (directories[1]), locks, ids, logs and tracing.
 */
public abstract class BurnManager implements RedactionPersistence
{
	/** Errors collected while initialising. */
	public static class InitState
	{
		/**
		 * Holds `jiMessageNode` entries; `createDirectories` adds them and `throwErrors` logs
		 * every one but throws only the first.
		 */
		public final List messages = new ArrayList();
	}

	/** The manager's directories; [0] the root, [1] the scheduled burns. */
	protected File directories[];
	/**
	 * Used as the log source and as the last folder of `getTempDir`, so `init(name)` has to come
	 * before `initialise` for the temp directory to carry that name.
	 */
	protected String logWriterId = BURN_MANAGER;
	/**
	 * The manager itself is assignable to `jiLogger` and serves as its own logger.
	 */
	protected jiLogger logging = this;
	protected ConfigStore configStore;
	protected BurnMarker environment;
	protected ScheduledBurnProcessor processor;
	/**
	 * Ids of locked burns; two burn objects with the same id share one lock.
	 */
	private final Set locked = new HashSet();
	private boolean processAreaLocked;
	/**
	 * Static, so ids stay unique across all managers in the process.
	 */
	private static long lastId;

	public String[][] getParameterConfig()
	{
		return config;
	}

	/** The rows of both tables; a row of extra replaces the row of base with the same name. */
	protected String[][] mergeConfig(String[][] base, String[][] extra)
	{
		// Example: base rows a, b and extra rows B, c give a, B, c; names are compared by first
		// column ignoring case, base order is kept and extra rows come last.
		List rows = new ArrayList();
		for (int i = 0; i < base.length; i++) {
			boolean replaced = false;
			for (int j = 0; j < extra.length && !replaced; j++) {
				replaced = base[i][0].equalsIgnoreCase(extra[j][0]);
			}
			if (!replaced) {
				rows.add(base[i]);
			}
		}
		for (int j = 0; j < extra.length; j++) {
			rows.add(extra[j]);
		}
		return (String[][]) rows.toArray(new String[rows.size()][]);
	}

	public void init(String name)
	{
		logWriterId = name;
	}

	public void initialise(ConfigStore store, BurnMarker env) throws BurnException
	{
		configStore = store;
		environment = env;
		// With no configured directories, the root and the burn directory are the same temp
		// folder.
		if (directories == null) {
			File temp = getTempDir();
			directories = new File[] {temp, temp};
		}
		directories[1].mkdirs();
		// Compression is read under the lowercased `compressData` key and defaults to true.
		ScheduledBurnStore.init(directories[1], logWriterId, store.getBoolean(compressData.toLowerCase(), true));
	}

	/**
	 * Fills dirs from the keys: the first is the root, the others are relative to it unless
	 * absolute; each is created if missing. Returns true when something failed (see state).
	 */
	protected boolean createDirectories(InitState state, String[] keys, File[] dirs, ConfigStore store)
	{
		for (int i = 0; i < keys.length; i++) {
			String path = store.getString(keys[i], null);
			if (path == null) {
				state.messages.add(new jiMessageNode(1461, new String[] {keys[i]}, "Directory not configured: " + keys[i]));
				continue;
			}
			File f = new File(path);
			// Example: root "/data" and "burns" give "/data/burns". With no root configured, a
			// relative path stays relative to the working directory.
			dirs[i] = (i == 0 || f.isAbsolute() || dirs[0] == null) ? f : new File(dirs[0], path);
			if (!dirs[i].isDirectory() && !dirs[i].mkdirs()) {
				state.messages.add(new jiMessageNode(1461, new String[] {dirs[i].getPath()}, "Cannot create directory " + dirs[i]));
			}
		}
		// Fields and store are switched only when every key succeeded, so a partial failure leaves
		// the earlier directories in use.
		if (state.messages.isEmpty()) {
			directories = dirs;
			ScheduledBurnStore.init(directories[1], logWriterId, store.getBoolean(compressData.toLowerCase(), true));
		}
		return !state.messages.isEmpty();
	}

	protected void throwErrors(List messages) throws BurnException
	{
		if (!messages.isEmpty()) {
			for (Iterator i = messages.iterator(); i.hasNext(); ) {
				log(((jiMessageNode) i.next()).getLogMessage());
			}
			throw new ServerException((jiMessageNode) messages.get(0));
		}
	}

	/** A new scheduled burn id, unique within this process and increasing with time. */
	protected static synchronized String nextId()
	{
		// Example: with `lastId` 1000 and the clock at 999 the id is 1001; with the clock at 2000
		// it is 2000. Two calls in one millisecond still differ.
		lastId = Math.max(lastId + 1, System.currentTimeMillis());
		return Long.toString(lastId);
	}

	/** Adds to result the burns stored in dir that pass the filters (null filters pass all). */
	protected void loadScheduledBurns(List result, File dir, Integer[] status, Date from, Date to, boolean dynamic,
			String dynamicBurnId, Set policyIds, boolean viewable) throws BurnException
	{
		String[] names = dir.list();
		for (int i = 0; names != null && i < names.length; i++) {
			// "42.brn" and "42.brn.gz" both give end 2 and id "42". Any other file, and a bare
			// ".brn" (end 0), is skipped.
			int end = names[i].endsWith(".brn") ? names[i].length() - 4
					: names[i].endsWith(".brn.gz") ? names[i].length() - 7 : -1;
			if (end <= 0) {
				continue;
			}
			jiScheduledBurn burn;
			try {
				burn = ScheduledBurnStore.restoreBurn(dir, new jiScheduledBurn(names[i].substring(0, end)), this);
			} catch (Exception e) {
				// One unreadable burn is traced and passed over, so it cannot stop the listing.
				traceException("Cannot load scheduled burn " + names[i], e);
				continue;
			}
			Date modified = burn.getTimestamp();
			// The dynamic flag must match exactly; a burn without a timestamp passes both date
			// filters.
			if (burn.isDynamic() != dynamic
					|| (status != null && !contains(status, burn.getStatus()))
					|| (from != null && modified != null && modified.before(from))
					|| (to != null && modified != null && modified.after(to))
					|| (policyIds != null && !policyIds.contains(burn.getBurnPolicyId()))
					|| (dynamicBurnId != null && !dynamicBurnId.equals(burn.getParentId()))) {
				continue;
			}
			result.add(burn);
		}
	}

	private static boolean contains(Integer[] values, int value)
	{
		for (int i = 0; i < values.length; i++) {
			// Null entries in the status filter never match.
			if (values[i] != null && values[i].intValue() == value) {
				return true;
			}
		}
		return false;
	}

	public void close() throws BurnException
	{
		ScheduledBurnStore.closeAll();
	}

	public void deleteScheduledBurn(jiScheduledBurn burn) throws BurnException
	{
		if (!ScheduledBurnStore.deleteBurn(directories[1], burn)) {
			throw new BurnException(new jiMessageNode(1425, burn.getId()));
		}
		// The status entries sit beside the burn as `<id>.status`.
		new File(directories[1], burn.getId() + ".status").delete();
	}

	public jiScheduledBurn createScheduledBurn(boolean inList) throws BurnException
	{
		try {
			return new jiScheduledBurn(false, this);
		} catch (Exception e) {
			throw new BurnException(e.getMessage(), e);
		}
	}

	public jiScheduledBurn getScheduledBurn(String id) throws BurnException
	{
		try {
			return ScheduledBurnStore.restoreBurn(directories[1], new jiScheduledBurn(id), this);
		} catch (Exception e) {
			throw new BurnException(new jiMessageNode(1419, id), e);
		}
	}

	public jiScheduledBurn saveScheduledBurn(jiScheduledBurn burn) throws BurnException
	{
		try {
			// Read before `setId` and `save`, since `burn` is replaced by the object `save`
			// returns.
			boolean isNew = burn.isNew();
			if (isNew) {
				// The id is set before `initStatus` and `save`, so both see it.
				burn.setId(nextId());
				burn.initStatus(directories[1]);
			}
			burn = ScheduledBurnStore.save(burn, directories[1]);
			// a new burn starts with its first status entry: waiting for review (1) or queued (2)
			if (isNew) {
				burn.newStatus(null, burn.isReviewRequired() ? 1 : 2, true);
			}
			return burn;
		} catch (IOException e) {
			throw new BurnException(new jiMessageNode(1425, e.getMessage()), e);
		}
	}

	/** One burn per document of the job (the job itself when it holds one document). */
	public List getBurnList(jiScheduledBurn job) throws BurnException
	{
		List items = new ArrayList();
		List documents = job.getDocumentData();
		// No copy is made here; the job itself is the only item.
		if (documents == null || documents.size() <= 1) {
			items.add(job);
			return items;
		}
		try {
			for (int i = 0; i < documents.size(); i++) {
				jiScheduledBurn item = job.createNew();
				// Example: job "17" with three documents gives "17_0", "17_1", "17_2".
				item.setId(job.getId() + "_" + i);
				item.setDocumentData((jiDocumentDataNode) documents.get(i));
				items.add(item);
			}
		} catch (Exception e) {
			throw new BurnException(e.getMessage(), e);
		}
		return items;
	}

	public BurnLog getBurnLog(jiScheduledBurn burn, int count) throws BurnException
	{
		try {
			return new BurnLog(directories[1], burn, count);
		} catch (IOException e) {
			throw new BurnException(new jiMessageNode(1425, e.getMessage()), e);
		}
	}

	public List getLogData(Map filter) throws BurnException
	{
		return getScheduledBurnItems(filter);
	}

	public List getScheduledBurnItems(Map filters) throws BurnException
	{
		List result = new ArrayList();
		// A missing `scheduleIsDynamic` counts as false, so only non-dynamic burns are listed;
		// policy ids are not filtered.
		loadScheduledBurns(result, directories[1], (Integer[]) filters.get("burnStatus"), (Date) filters.get("modFromDate"),
				(Date) filters.get("modToDate"), Boolean.TRUE.equals(filters.get("scheduleIsDynamic")),
				(String) filters.get("dynamicBurnId"), null, false);
		return result;
	}

	public long validateQueueId(long id) throws BurnException
	{
		return id;
	}

	public String getDocURLParameters(jiScheduledBurn burn, boolean delete) throws UnsupportedEncodingException
	{
		StringBuffer sb = new StringBuffer();
		String[] ids = burn.getDocumentIds();
		for (int i = 0; ids != null && i < ids.length; i++) {
			// Example: ids "a b" and "c" with delete give "docid=a+b&docid=c&delete=true".
			sb.append(i == 0 ? "" : "&").append("docid=").append(URLEncoder.encode(ids[i], "UTF-8"));
		}
		if (delete) {
			sb.append(sb.length() == 0 ? "" : "&").append("delete=true");
		}
		return sb.toString();
	}

	public synchronized boolean lock(jiScheduledBurn burn) throws BurnException
	{
		// False when the id is already locked.
		return locked.add(burn.getId());
	}

	public synchronized boolean unlock(jiScheduledBurn burn) throws BurnException
	{
		return locked.remove(burn.getId());
	}

	public synchronized boolean unlock(RedactionPolicyWrapper policy) throws BurnException
	{
		// Policies hold no lock here, so unlocking always succeeds.
		return true;
	}

	public synchronized void lockProcessArea() throws BurnException
	{
		// The lock is not reentrant: a second call throws even from the same thread until
		// `unlockProcessArea`.
		if (processAreaLocked) {
			throw new BurnException(new jiMessageNode(1461, new String[0], "Redaction process area is in use"));
		}
		processAreaLocked = true;
	}

	public synchronized void unlockProcessArea()
	{
		processAreaLocked = false;
	}

	public void setRedactionProcessor(ScheduledBurnProcessor p)
	{
		processor = p;
	}

	public DocumentRepository getRepositoryDocumentManager()
	{
		return null;
	}

	public BurnMarker getEnvironment()
	{
		return environment;
	}

	public long getPolicyTimeout()
	{
		return 0;
	}

	public File getTempDir()
	{
		// Example: `<tmpdir>/redaction/<logWriterId>`.
		return new File(System.getProperty("java.io.tmpdir"), "redaction" + File.separator + logWriterId);
	}

	public void traceBurn(String message)
	{
		// `traceBurn`, `trace` and `traceException` log at trace level 3; `traceNet` needs level
		// 4.
		if (jiLogManager.isTrace(3)) {
			log(message);
		}
	}

	public void traceNet(String message)
	{
		if (jiLogManager.isTrace(4)) {
			log(message);
		}
	}

	public void trace(String message)
	{
		if (jiLogManager.isTrace(3)) {
			log(message);
		}
	}

	public void traceException(String message, Throwable t)
	{
		if (jiLogManager.isTrace(3)) {
			log(message, t);
		}
	}

	public void log(String message)
	{
		jiLogManager.logText(logWriterId, message);
	}

	public void log(String message, Throwable t)
	{
		jiLogManager.logText(logWriterId, message);
		// The message is always written; the stack trace goes to the trace output of the same
		// writer.
		jiLogManager.logTraceStackTrace(logWriterId, t);
	}
}
