package ji.pool;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * A DocumentPool of at most getMaxEntryCount() items made by a PoolFactory. An idle item that
 * the key matches is handed out again with its loaded document; otherwise a new item is made,
 * or the idle item unused longest is expired and given the new key. With none free the caller
 * waits up to getWaitTime() ms (0 = until one is released or the request is cancelled). Idle
 * items unused for getExpiryTime() ms are expired to free their memory.
 */
public class ManagedPool implements DocumentPool
{
	private final String name;
	private final PoolFactory factory;
	/** item -> time it was last released; absent = in use */
	private final Map<PoolItem, Long> idle = new IdentityHashMap<PoolItem, Long>();
	private final List<PoolItem> items = new ArrayList<PoolItem>();
	/** keys of the callers waiting for an item -> cancelled */
	private final Map<PoolKey, Boolean> waiting = new IdentityHashMap<PoolKey, Boolean>();
	private boolean closed;
	private Thread expiryThread;

	public ManagedPool(String name, PoolFactory factory)
	{
		this.name = name;
		this.factory = factory;
		for (int n = 0; n < Math.min(factory.getInitialEntryCount(), factory.getMaxEntryCount()); n++) {
			PoolItem item = create();
			if (item != null)
				idle.put(item, System.currentTimeMillis());
		}
		if (factory.getExpiryTime() > 0) {
			expiryThread = new Thread(name + "-pool-expiry") {
				public void run()
				{
					while (expireIdle())
						;
				}
			};
			expiryThread.setDaemon(true);
			expiryThread.start();
		}
	}

	private PoolItem create()
	{
		try {
			PoolItem item = factory.createItem();
			if (item != null)
				items.add(item);
			return item;
		} catch (Exception e) {
			return null;
		}
	}

	public synchronized PoolItem acquire(PoolKey key, boolean noWait)
	{
		long wait = factory.getWaitTime();
		long end = System.currentTimeMillis() + wait;
		while (!closed) {
			PoolItem oldest = null;
			for (Map.Entry<PoolItem, Long> e : idle.entrySet()) {
				if (key.matches(e.getKey()))
					return take(e.getKey(), key, false);
				if (oldest == null || e.getValue() < idle.get(oldest))
					oldest = e.getKey();
			}
			if (items.size() < factory.getMaxEntryCount()) {
				PoolItem item = create();
				if (item != null)
					return take(item, key, false);
				if (items.isEmpty())
					return null;
			}
			if (oldest != null)
				return take(oldest, key, true);
			long left = end - System.currentTimeMillis();
			if (noWait || (wait > 0 && left <= 0))
				return null;
			waiting.put(key, Boolean.FALSE);
			boolean interrupted = false;
			try {
				wait(wait > 0 ? left : 0);
			} catch (InterruptedException e) {
				interrupted = true;
			}
			if (waiting.remove(key) == Boolean.TRUE || interrupted)
				return null;
		}
		return null;
	}

	private PoolItem take(PoolItem item, PoolKey key, boolean reuse)
	{
		idle.remove(item);
		if (reuse) {
			item.expire();
			item.clear();
		}
		item.setKey(key);
		return item;
	}

	public synchronized void release(PoolItem item)
	{
		if (item == null || !items.contains(item))
			return;
		if (closed) {
			item.dispose();
			return;
		}
		idle.put(item, System.currentTimeMillis());
		notifyAll();
	}

	public synchronized void cancelRequest(PoolKey key)
	{
		for (Map.Entry<PoolKey, Boolean> e : waiting.entrySet())
			if (key.matchesKey(e.getKey()))
				e.setValue(Boolean.TRUE);
		notifyAll();
	}

	/** Expires idle items past their time; false once the pool is shut down. */
	synchronized boolean expireIdle()
	{
		long now = System.currentTimeMillis();
		long expiry = factory.getExpiryTime();
		long next = expiry;
		for (Map.Entry<PoolItem, Long> e : idle.entrySet()) {
			long age = now - e.getValue();
			if (age >= expiry) {
				if (e.getKey().getKey() != null) {
					e.getKey().expire();
					e.getKey().clear();
				}
			} else {
				next = Math.min(next, expiry - age);
			}
		}
		try {
			if (!closed)
				wait(Math.max(next, 1));
		} catch (InterruptedException e) {
			return false;
		}
		return !closed;
	}

	public synchronized void shutdown()
	{
		closed = true;
		for (PoolItem item : idle.keySet())
			item.dispose();
		idle.clear();
		notifyAll();
	}

	public String toString()
	{
		return name + " pool (" + items.size() + " items, " + idle.size() + " idle)";
	}
}
