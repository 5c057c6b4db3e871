/*
 * Drives ManagedPool with a small Item and Key. An Item takes its document from the key it is
 * given and drops it on expire, and a Key matches an item holding the same document. The pool
 * helper sets expiry time, wait time and maximum item count, and records every item the factory
 * makes, so tests can tell reuse from creation. Tests cover reuse of a matching idle item and
 * takeover of the longest-idle item when full. They also cover waiting, timing out and cancelling
 * when busy, a failing factory, and expiry of idle items.
 */
package ji.pool;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ManagedPoolTest
{
	/** An item that "loads" the document its key names; expire unloads it. */
	static class Item extends PoolBase
	{
		String doc;
		int expired;
		boolean disposed;

		/**
		 * The document is copied from the key, so matches can compare items without the key.
		 */
		public void setKey(PoolKey key)
		{
			super.setKey(key);
			doc = ((Key) key).doc;
		}

		public String getLogName()
		{
			return "item";
		}

		/**
		 * Counts calls, so tests can see whether the pool expired the item before reusing it.
		 */
		public boolean expire()
		{
			expired++;
			doc = null;
			return true;
		}

		public void dispose()
		{
			disposed = true;
		}
	}

	static class Key implements PoolKey
	{
		final String doc;

		Key(String doc)
		{
			this.doc = doc;
		}

		/**
		 * An item matches only while it holds the document, so an expired item, whose doc is null,
		 * matches no key.
		 */
		public boolean matches(PoolItem item)
		{
			return doc.equals(((Item) item).doc);
		}

		public boolean matchesKey(PoolKey key)
		{
			return key instanceof Key && doc.equals(((Key) key).doc);
		}
	}

	final List<Item> made = new ArrayList<Item>();

	/**
	 * Every created Item is added to made, so a test can count creations.
	 */
	ManagedPool pool(long expiry, long wait, int max)
	{
		PoolConfig c = new PoolConfig(expiry, wait, new EntryFactory() {
			public PoolItem createItem()
			{
				Item i = new Item();
				made.add(i);
				return i;
			}
		});
		c.setMaxEntryCount(max);
		return new ManagedPool("test", c);
	}

	@Test
	public void reusesLoadedItemForSameDocumentAndRekeysOldestWhenFull() throws Exception
	{
		ManagedPool p = pool(0, 0, 2);
		Item a = (Item) p.acquire(new Key("a"), false);
		p.release(a);
		assertSame(a, p.acquire(new Key("a"), false));
		assertEquals(0, a.expired);
		Item b = (Item) p.acquire(new Key("b"), false);
		assertNotSame(a, b);
		p.release(b);
		// The sleep puts b's release strictly before a's, so b is the item idle longest.
		Thread.sleep(5);
		p.release(a);
		// full: the item idle longest (b) is expired and given the new document
		Item c = (Item) p.acquire(new Key("c"), true);
		assertSame(b, c);
		assertEquals(1, b.expired);
		assertEquals("c", c.doc);
		assertEquals(2, made.size());
		p.shutdown();
		assertTrue(a.disposed);
	}

	@Test
	public void busyPoolWaitsTimesOutOrIsCancelled() throws Exception
	{
		final ManagedPool p = pool(0, 50, 1);
		final Item a = (Item) p.acquire(new Key("a"), false);
		// With the only item in use, true returns null at once, while false waits about the 50 ms
		// wait time and then returns null.
		assertNull(p.acquire(new Key("b"), true));
		long t = System.currentTimeMillis();
		assertNull(p.acquire(new Key("b"), false));
		assertTrue(System.currentTimeMillis() - t >= 45);

		final ManagedPool q = pool(0, 0, 1);
		final Item x = (Item) q.acquire(new Key("a"), false);
		final PoolItem[] got = new PoolItem[2];
		// With wait 0, w1 blocks until x is released and then gets x itself.
		Thread w1 = new Thread() { public void run() { got[0] = q.acquire(new Key("b"), false); } };
		w1.start();
		Thread.sleep(50);
		q.release(x);
		w1.join(2000);
		assertSame(x, got[0]);

		Thread w2 = new Thread() { public void run() { got[1] = q.acquire(new Key("c"), false); } };
		w2.start();
		Thread.sleep(50);
		// Cancelling with a key equal to the waiter's wakes it with null.
		q.cancelRequest(new Key("c"));
		w2.join(2000);
		assertFalse(w2.isAlive());
		assertNull(got[1]);
	}

	@Test
	public void acquireFailsWhenNoItemCanBeMade() throws Exception
	{
		final ManagedPool p = new ManagedPool("test", new PoolConfig(0, 0, new EntryFactory() {
			public PoolItem createItem() throws Exception
			{
				throw new Exception("cannot start");
			}
		}));
		final PoolItem[] got = { new Item() };
		// got starts non-null, so null proves acquire returned; the daemon flag keeps a blocked
		// thread from holding up the JVM.
		Thread w = new Thread() { public void run() { got[0] = p.acquire(new Key("a"), false); } };
		w.setDaemon(true);
		w.start();
		w.join(2000);
		assertFalse("acquire waits for ever", w.isAlive());
		assertNull(got[0]);
	}

	@Test
	public void idleItemsExpireAfterExpiryTime() throws Exception
	{
		ManagedPool p = pool(30, 0, 3);
		Item a = (Item) p.acquire(new Key("a"), false);
		p.release(a);
		// Expiry is 30 ms, so after 300 ms idle the pool has expired the item and cleared its key.
		Thread.sleep(300);
		assertEquals(1, a.expired);
		assertNull(a.getKey());
		p.shutdown();
	}
}
