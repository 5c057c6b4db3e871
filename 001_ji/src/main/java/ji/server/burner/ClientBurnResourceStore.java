package ji.server.burner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ji.logging.jiLogger;
import ji.streamer.client.ExtendedRequestContext;

/**
 * Base class for burn resource stores whose state is held by a client request context.
 */

public abstract class ClientBurnResourceStore implements BurnResourceStore {
    protected ExtendedRequestContext client;
    protected boolean running;
    private String label;

    /**
     * Shared by every instance. Access is guarded by synchronizing on the list itself, and waiters
     * are woken with notifyAll.
     */
    protected static List activeIds = new ArrayList();
    protected jiLogger logger;

    /**
     * Create with client context and logger
     * @param client Client context associated with the annotated metadata
     * @param logger Logger used by the burn
     */

    public ClientBurnResourceStore( ExtendedRequestContext client, jiLogger logger ) {
	this.client = client;
	this.logger = logger;
	running = true;
    }

    public String getId() {
	return client.getDocumentId();
    }

    /**
     * @return Boolean value indicating whether the burn source has been stored.
     */

    public boolean isStored() {
	return client.isStored();
    }

    /**
     * Test whether the item has been deleted from permanent storage.
     */

    public boolean isDeleted() {
	return client.isDeleted();
    }

    /**
     * Test whether there is data stored in permanent storage.
     * @return Boolean value indicating whether the resource is empty.
     */

    public boolean isEmpty() {
	return client.isEmpty();
    }

    public boolean isValid() {
	return running;
    }

    protected void removeActive() throws IOException {
	synchronized( activeIds ) {
	    if( activeIds.contains( client.getDocumentId() ) ) {
		// remove(Object) drops only the first equal id. Waiters are notified only when an id was
		// actually present.
		activeIds.remove( client.getDocumentId() );
		activeIds.notifyAll();
	    }
	}
    }

    public void setLabel( String label ) {
	this.label = label;
    }

    /**
     * Returns the label set by setLabel, or null before it is called.
     */
    public String getStoragePath() {
	return label;
    }
}
