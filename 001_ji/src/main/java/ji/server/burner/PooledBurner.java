/*
 * Pool item that creates one burner document on first use and hands the same object back on later
 * requests. The pool builds it through BurnConfig.createItem and sets a BurnCriteria key on it.
 * acquireDocument then builds the jiBurner, or reuses it, and attaches the listener from the
 * current criteria. expire closes the document but keeps it for reuse. release frees its
 * resources, drops it, and disposes the flags and log writer kept under the item's name. Access to
 * the document is synchronized on the item.
 */
package ji.server.burner;

import java.io.IOException;

import ji.burn.jiBurnableDocument;
import ji.document.DocumentFlags;
import ji.pool.AbstractPoolItem;
import ji.pool.PoolItem;
import ji.pool.PoolKey;
import view.util.FlagUtils;

import startji.logging.jiLogManager;

public class PooledBurner extends AbstractPoolItem
    implements PoolItem
{

    /**
     * The counter is read and incremented under the class lock, so items built concurrently still
     * get distinct names such as "burner-0" and "burner-1".
     */
    public PooledBurner(BurnConfig config, String logId)
    {
        name = null;
        this.config = config;
        synchronized(PooledBurner.class)
        {
            name = "burner-" + nextId++;
        }
        this.logId = logId;
    }

    /**
     * Closes and resets the document without discarding it, and clears the criteria; afterwards
     * getPolicyId returns null, so no BurnCriteria matches the item until new criteria are set.
     * Always reports true.
     */
    public boolean expire()
    {
        synchronized(this)
        {
            log("expiring " + getName());
            if(document != null)
            {
                document.closeDocument();
                document.resetConfigurationDefaults();
            }
            clearCriteria();
        }
        return true;
    }

    /**
     * Builds the document lazily under the item lock. Criteria must already be set, because the
     * listener is taken from them by a cast. The method returns null if construction fails for a
     * reason other than an initialization error.
     */
    public jiBurnableDocument acquireDocument()
        throws IOException, Exception
    {
    	boolean errorFlag = false;
        synchronized(this)
        {
            if(document == null)
            {
                log("we need to create a doc object to use");
                try
                {
                    if(document == null)
                    {
                        // Flags are registered under the item's name, and the burner is built with
                        // that same name; release later disposes the FlagUtils entry for it.
                        DocumentFlags.register(getName());
                        document = new jiBurner(getName(), config.getSourceName(), config.getPolicyId(), config.getIoSource());
                        // A null image or any error text counts as a failed initialization:
                        // resources are freed, the field is cleared and the error text, or a
                        // default message, is thrown. errorFlag lets the catch below rethrow only
                        // this exception.
                        if(document.isImageNull() || document.getLastErrorText() != null)
                        {
                            String lastErr = document.getLastErrorText();
                            if(lastErr == null)
                                lastErr = "Document initialization error.";
                            errorFlag = true;
                            document.releaseResources();
                            document = null;
                            throw new Exception(lastErr);
                        }
                        document.setHighMemTrigger(config.getTimeout());
                        log("acquired " + getName());
                    }
                }
                catch(Exception e)
                {
                    // only initialization errors are passed on; anything else yields no document
                    if(errorFlag)
                        throw e;
                    else
                        e.printStackTrace();
                    // Any other exception has its stack trace printed and leaves the item without
                    // a document.
                    return null;
                }
            } else
            {
                log("re-using doc object");
            }
            if(document != null)
                document.setBurnListener(((BurnCriteria)getCriteria()).getListener());
            return document;
        }
    }

    public String getName()
    {
        return name;
    }

    /**
     * Only logs; the document itself is created on demand in acquireDocument.
     */
    public synchronized void initialize()
        throws Exception
    {
        if(document == null)
            log("we need to create a doc object to use");
        else
            log("item already initialized...");
    }

    private void log(String str)
    {
        // Messages are written only when trace level 3 is enabled.
        if(jiLogManager.isTrace(3))
            jiLogManager.logText(logId, str);
    }

    /**
     * Any exception from releaseResources is ignored, and the document field then keeps its value.
     * Criteria are cleared only when a document existed. The flag cleanup and log writer reset
     * always run.
     */
    public void release()
    {
        synchronized(this)
        {
            if(document != null)
            {
                try
                {
                    document.releaseResources();
                    document = null;
                }
                catch(Exception exception) { }
                if(getCriteria() != null)
                    clearCriteria();
            }
            FlagUtils flags = FlagUtils.get(getName());
            if(flags == null)
                jiLogManager.logText(getName(), "No config associated with parentId " + getName());
            else
                flags.dispose();
            jiLogManager.setLogWriter(getName(), null);
        }
    }

    /**
     * Only BurnCriteria keys are stored. Any other key, including null, prints a message and
     * leaves the previous criteria in place.
     */
    @Override
    public void setCriteria(PoolKey criteria)
    {
        synchronized(this)
        {
            if(criteria instanceof BurnCriteria)
                super.setCriteria(criteria);
            else
                System.out.println("wrong criteria");
        }
    }

    /**
     * Reports the policy of the current criteria, not the one in the config, and returns null when
     * no criteria are set.
     */
    public String getPolicyId()
    {
        BurnCriteria criteria = (BurnCriteria)getCriteria();
        if(criteria != null)
            return criteria.getPolicyId();
        else
            return null;
    }

    BurnConfig config;
    String name;
    private Burner document;
    private static int nextId = 0;
    String logId;

}
