/*
 * Runs background page generation for queued document requests on a bounded pool of worker threads
 * held by one shared instance. preCacheDocument2 appends a request to the pending queue under the
 * lock monitor and starts workers up to maxWorkers. Each worker thread pulls requests through
 * nextRequest, turns each into a PreCacheTask with createTask, runs it, and returns the splitter
 * to the pool. A worker sits in either the idle or the active map, both guarded by the idle map's
 * monitor, and retires after staying idle past idleTimeout with nothing queued. shutdownInstance
 * marks the manager as shut down, flags every worker to stop and wakes all waiting threads.
 */
package app.streamer.servlet;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import ji.pool.PoolItem;
import ji.streamer.client.DocumentRequestContext;
import ji.streamer.splitter.SplitPoolEntry;
import ji.streamer.splitter.SplitterException;
import ji.streamer.splitter.SplitterKey;

/**
 * Workflow:
 * <ol><li>Call getInstance</li>
 *     <li>Call preCacheDocument2</li>
 *     <li>When finished: call shutdownInstance</li></ol>
 */
public class PreCacheManager {

    private static PreCacheManager instance;

    /**
     * Monitor for the pending queue and for worker waits and wake-ups; wherever this class nests
     * both monitors, this one is taken before idle.
     */
    private String lock = "jiPreCachedManager.lock";

    private final LinkedList pending = new LinkedList();

    /**
     * Both maps key each worker to itself: a worker is in idle while it waits and moves to active
     * for the length of one request.
     */
    private HashMap active;
    private HashMap idle;
    private final int maxWorkers;
    /**
     * Milliseconds a worker may go without processing before it retires; this is checked only
     * after nextRequest returns null.
     */
    private long idleTimeout;

    private BaseStreamerServlet context;

    /**
     * Set by stopAll; afterwards preCacheDocument2 rejects requests and nextRequest returns null.
     */
    private boolean shutdown;
    private int workerCounter;

    private PreCacheManager(int maxWorkers, long delay, BaseStreamerServlet owner) {
        this.maxWorkers = maxWorkers;
        idleTimeout = delay;
        active = new HashMap();
        idle = new HashMap();
        context = owner;
        shutdown = false;
        workerCounter = 0;
    }

    /**
     * The first call's arguments fix the pool settings; later calls return the existing instance
     * and ignore their own arguments.
     */
    static synchronized PreCacheManager getInstance(int maxWorkers, long delay, BaseStreamerServlet context) {
        if (instance == null) {
            instance = new PreCacheManager(maxWorkers, delay, context);
        }
        return instance;
    }

    /**
     * The instance is left in place in its shut-down state, so a later getInstance returns that
     * same stopped manager.
     */
    static synchronized void shutdownInstance() {
        if (instance != null) {
            instance.stopAll();
        }
    }

    /**
     * Yields 1, 2, and so on up to Integer.MAX_VALUE - 1, then wraps to 0; in this code the value
     * only names worker threads.
     */
    int nextWorkerId() {
        if (workerCounter+1 < Integer.MAX_VALUE) {
            workerCounter += 1;
        } else {
            workerCounter = 0;
        }
        return workerCounter;
    }

    /**
     * Logs and returns null when the document is not found, when isEncrypted is false, or when the
     * pool hands back no SplitPoolEntry; otherwise the task owns the acquired splitter and gives
     * it back through returnItem.
     */
    PreCacheTask createTask(DocumentRequestContext location)
            throws IllegalStateException, SplitterException, IOException {

        DocumentCacheEntry document = context.prepareDocument(location);
        PreCacheTask result = null;
        if (document != null) {
            if (document.isEncrypted()) {
                context.generateDocument(document, location);

                SplitterKey key = new SplitterKey(
                        location.getDocumentId(),
                        document.getCache(),
                        context.isThumbRequest(location),
                        location,
                        document.getLabel(),
                        location.getRelevance());
                PoolItem temp;
                SplitPoolEntry splitter = null;
                temp = context.acquirePoolItem(key);
                if (temp instanceof SplitPoolEntry){
                    splitter = (SplitPoolEntry) temp;
                }

                if (splitter == null ) {
                    logInfo(document.getPath()+":  cannot get pool item.");
                } else {
                    result = new PreCacheTask(this, splitter, document, location);
                }
            } else {
                logInfo(document.getPath()+":  document cannot be split.");
            }
        } else {
            logInfo(location.getDocumentId()+":  document could not be found.");
        }
        return result;
    }

    /**
     * Accept a request, queue it and create workers if necessary/possible.
     * @param location
     * @param b
     * @throws IllegalStateException
     */
    void preCacheDocument2(DocumentRequestContext location, boolean b) throws IllegalStateException {
        // The GZIP flag travels in the request parameters and is read by the PreCacheTask
        // constructor.
        location.getParameters().put("GZIP", b ? Boolean.TRUE : Boolean.FALSE);
        if (shutdown) {
            throw new IllegalStateException(getClass().getName()+".preCacheDocument(): shutdown called - no further processing permitted.");
        } else {
            synchronized(lock) {
                pending.add(location);
                spawnWorkers();
                // Wakes workers blocked in nextRequest so that one of them takes the new entry.
                lock.notifyAll();
            }
        }
    }

    void processDocument(DocumentCacheEntry document, SplitPoolEntry splitter, DocumentRequestContext location)
            throws SplitterException {
        context.generatePageFromPool(document, splitter, location, true, location.getMaxRows());
    }

    void processFile(String path, boolean del) throws Exception {
        BaseStreamerServlet.gzipFile(path, del, context.getLogName());
    }

    void logInfo(String s) {
        context.log(s);
    }

    void logError(String s, Throwable e) {
        context.log(s, e);
    }

    /**
     * Runs both when a worker retires on timeout and when its loop ends, so it is called twice in
     * that case; removing an absent key from a HashMap has no effect.
     */
    void removeWorker(PreCacheWorker worker) {
        synchronized (idle) {
            active.remove(worker);
            idle.remove(worker);
        }
    }

    void returnItem(PreCacheTask res) {
        context.returnToPool(res.splitter);
    }

    /**
     * Returns the next queued request, or null after shutdown or when a timed wait finds the queue
     * still empty (the worker then retires once idle long enough). Interrupts are ignored.
     */
    DocumentRequestContext nextRequest(String workerName) {
        Object result = null;
        synchronized(lock) {
            while(pending.isEmpty()) {
                if (shutdown) {
                    return null;
                }
                try {
                    // The calling worker is itself in idle while it waits, so a size of one means
                    // it is the only idle worker; it then waits with no timeout and stays alive,
                    // while any other worker waits at most 30 seconds.
                    if (idle.size() == 1) {
                        lock.wait();
                    } else {
                        lock.wait(30000);
                        if (pending.isEmpty()) {
                            return null;
                        }
                    }
                } catch (InterruptedException ioe) {
                    // ignore
                }
            }
            // Requests are served in the order they were queued.
            result = pending.removeFirst();
        }
        return (DocumentRequestContext) result;
    }

    /**
     * Flags each worker to stop without interrupting its thread, so a worker in the middle of a
     * task finishes it first; waiting workers leave through the notifyAll below, because
     * nextRequest returns null once shutdown is set.
     */
    private void stopAll() {
        synchronized (idle) {
            shutdown = true;
            Iterator workers = idle.values().iterator();
            while(workers.hasNext()) {
                ((PreCacheWorker)workers.next()).running = false;
            }
            idle.clear();
            workers = active.values().iterator();
            while(workers.hasNext()) {
                ((PreCacheWorker)workers.next()).running = false;
            }
            active.clear();
        }
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * Example: with maxWorkers 4, one active and one idle worker and three pending requests,
     * wanted is 2; with one pending request it is cut to 1.
     */
    private void spawnWorkers() {
        synchronized (idle) {
            int running = active.size() + idle.size();
            int wanted = maxWorkers - running;
            if (running >= maxWorkers) {
                return;
            }
            if (wanted > pending.size()) {
                wanted = pending.size();
            } else if (wanted < 0 && running < 1) {
                // create one regardless of available jobs.
                wanted = 1 - running;
            }
            if (wanted > 0) {
                PreCacheWorker temp;
                for (int i = 0; i < wanted; i++) {
                    // The constructor starts the thread, but this method holds the idle monitor
                    // and its caller holds lock, so the new thread cannot touch the maps or the
                    // queue until the put below has run.
                    temp = new PreCacheWorker(this);
                    idle.put(temp, temp);
                }
            }
        }
    }

    private class PreCacheWorker implements Runnable {

        String workerName;
        long lastActive;
        private boolean running;
        private DocumentRequestContext currentRequest;
        private PreCacheManager owner;

        PreCacheWorker(PreCacheManager owner) {
            this.owner = owner;
            workerName = "PreCacheWorker - " + this.owner.nextWorkerId();
            running = true;
            lastActive = System.currentTimeMillis();
            new Thread(this, workerName).start();
        }

        public void run() {
            PreCacheTask task = null;
            while (running) {
                if (currentRequest == null) {
                    currentRequest = owner.nextRequest(workerName);
                    if (currentRequest == null) {
                        // Wait timed out ...
                        if (lastActive + idleTimeout < System.currentTimeMillis()) {
                            synchronized (owner.lock) {
                                if (owner.pending.isEmpty()) {
                                    // Shut down this worker ...
                                    running = false;
                                    owner.removeWorker(this);
                                }
                            }
                        }
                    }
                } else {
                    synchronized(owner.idle) {
                        // Moves this worker's entry from idle to active for the duration of the
                        // request.
                        owner.active.put(this, owner.idle.remove(this));
                    }
                    try {
                        task = owner.createTask(currentRequest);
                        if (task != null) {
                            task.run();
                        }
                    } catch (Exception e) {
                        // Any exception from creating or running the task is logged, and the
                        // worker goes on to the next request.
                        owner.logError("Error processing " + currentRequest.getDocumentId(), e);
                    }
                    task = null;
                    currentRequest = null;
                    // Resets the idle clock, so the timeout counts from the end of the last
                    // request.
                    lastActive = System.currentTimeMillis();
                    synchronized(owner.idle) {
                        owner.idle.put(this, owner.active.remove(this));
                    }
                }
            }
            // Reached after stopAll clears the running flag or after the worker retires on
            // timeout.
            owner.removeWorker(this);
        }
    }

}
