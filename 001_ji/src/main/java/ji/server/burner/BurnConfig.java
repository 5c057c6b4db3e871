/*
 * Holds the settings used to build burner pool items: source name, policy id, shared flag,
 * timeout, log id and license session. createItem passes this config and the log id to a new
 * PooledBurner, which reads the source name, policy id, session and timeout from it when it first
 * builds its document.
 */
package ji.server.burner;

import java.util.Hashtable;

import ji.io.LicenseSession;
import ji.pool.PoolItem;
import ji.pool.Poolable;

public class BurnConfig implements Poolable {
    private final String sourceName;
    private final String policyId;
    private final boolean shared;
    /**
     * PooledBurner passes this value to the document's setHighMemTrigger when it creates the
     * document.
     */
    private final long timeout;
    private final String logId;
    private final LicenseSession ioSource;
    
    public BurnConfig(String logId, LicenseSession ioSource, String srcName, String policyId, 
    				       boolean shared, long timeout, Hashtable ht)
    {
        this.sourceName = srcName;
        this.policyId = policyId;
        this.shared = shared;
        this.timeout = timeout;
        this.logId = logId;
        this.ioSource = ioSource;
    }

    public String getPolicyId()
    {
        return policyId;
    }

    public LicenseSession getIoSource()
    {
        return ioSource;
    }

    public String getSourceName()
    {
        return sourceName;
    }

    /**
     * Called to produce a new pool item; each call builds a separate PooledBurner with its own
     * generated name.
     */
    public PoolItem createItem()
        throws Exception
    {
        return new PooledBurner(this, logId);
    }

    public long getTimeout()
    {
        return timeout;
    }

    public boolean isShared()
    {
        return shared;
    }
}
