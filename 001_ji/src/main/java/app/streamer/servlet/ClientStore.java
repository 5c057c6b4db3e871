/*
 * Tracks document bindings under random client ids, and lets a request that knows only a key wait
 * for the id that another request registers for that key. create stores the binding in sessions
 * under a fresh id, then publishes key to id in pending with a 5 second expiry and wakes any
 * waiters. find without a client id reserves or waits on that key in pending, then looks the id up
 * in sessions. Each map is guarded by synchronizing on the map itself.
 */
package app.streamer.servlet;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;

import ji.document.DocumentFlags;
import ji.document.datasource.DataSource;
import view.util.HexUtils;

import startji.logging.jiLogManager;

public class ClientStore {

	/**
	 * Maps client id to DocumentBinding; every read and write happens inside synchronized
	 * (sessions).
	 */
	HashMap sessions = new HashMap();
	SecureRandom random;
	MessageDigest digest;
	/**
	 * Maps a key to null while a caller has reserved it, or to a TimedId once create has
	 * registered an id; it is also the monitor that waiters block on and create notifies.
	 */
	HashMap pending = new HashMap();

	/**
	 * sessionName only labels log output; a missing algorithm is logged and rethrown unchecked, so
	 * a store never exists without both random and digest.
	 */
	public ClientStore(String sessionName) {
		try {
			random = SecureRandom.getInstance("SHA1PRNG");
			digest = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			jiLogManager.logText(sessionName, "Unable to initialize client store");
			if (jiLogManager.isStackTrace()){
				jiLogManager.logTraceStackTrace(sessionName, e);
			}
			throw new RuntimeException("Unable to initialize client store");
		}
	}

	/**
	 * A null key returns null. A given client id goes straight to sessions; a null one is first
	 * resolved through pending.
	 */
	public DocumentBinding find(String clientId, String key) {
		if (key == null) {
			return null;
		}
		if (clientId == null) {
			synchronized (pending) {
				removeExpired(pending);

				// Waiting stops once 2000 ms have passed since start, checked before each 900 ms
				// wait, so an unfilled reservation allows at most three waits, starting near 0,
				// 900 and 1800 ms.
				int timeout = 2000;
				long start = System.currentTimeMillis();
				try {
					// wait while the key is reserved but its id has not been registered yet
					while (pending.containsKey(key)) {
						if (pending.get(key) == null) {
							long now = System.currentTimeMillis();
							if (now - start < timeout) {
								pending.wait(900);
							} else {
								break;
							}
						} else {
							// must be a TimedId
							break;
						}
					}
					// The entry is still null after a timeout or absent when nobody reserved the
					// key; then no id is found here.
					TimedId timedId = (TimedId) pending.get(key);
					if (timedId != null) {
						clientId = timedId.getId();
					}
					// Reserving the key with null makes a later caller for the same key wait for
					// create instead of returning at once.
					if (clientId == null) {
						pending.put(key, null);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			if (clientId == null) {
				return null;
			}
		}

		synchronized (sessions) {
			DocumentBinding binding = ((DocumentBinding) sessions
					.get(clientId));

			return binding;
		}
	}

	/**
	 * Only TimedId entries past their expiry are dropped; null reservations stay. Removing through
	 * the iterator keeps the walk over keySet valid, and callers hold the pending lock.
	 */
	private void removeExpired(HashMap pending) {
		Iterator i = pending.keySet().iterator();
		while (i.hasNext()) {
			Object next = i.next();
			TimedId id = (TimedId) pending.get(next);
			if (id != null) {
				if (id.getExpiry() < System.currentTimeMillis()) {
					// expired
					i.remove();
				}
			}
		}
	}

	/**
	 * The binding is put in sessions before the key is published, so a waiter woken by notifyAll
	 * can already find it.
	 */
	public DocumentBinding create(DocumentFlags flags, String key, DataSource source) {
		String id = newId();

		DocumentBinding binding = new DocumentBinding(id, flags, source);
		synchronized (sessions) {
			sessions.put(id, binding);
		}
		synchronized (pending) {
			pending.put(key, new TimedId(System.currentTimeMillis() + 5000,
					id));
			pending.notifyAll();
		}
		return binding;
	}

	/**
	 * Hashes 20 fresh random bytes with SHA-1 and hex-encodes them, repeating while the result is
	 * already a session id; the sessions lock also serializes use of the shared random and digest
	 * objects.
	 */
	private String newId() {
		String id = null;
		synchronized (sessions) {
			do {
				byte[] seed = new byte[20];
				this.random.nextBytes(seed);
				id = toHex(digest.digest(seed));
			} while (sessions.containsKey(id));
		}
		return id;
	}

	private String toHex(byte[] digest) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < digest.length; i++) {
			sb.append(HexUtils.toHex(digest[i]));
		}
		return sb.toString();
	}

	/**
	 * Pairs a registered client id with the absolute time in milliseconds after which
	 * removeExpired drops it.
	 */
	private class TimedId {

		long expiry;
		String id;

		public TimedId(long expiry, String id) {
			this.expiry = expiry;
			this.id = id;
		}

		public String getId() {
			return id;
		}

		public long getExpiry() {
			return expiry;
		}

	}

}
