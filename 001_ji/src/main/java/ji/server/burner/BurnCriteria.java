/*
 * Pool key that selects burner items by policy id and carries the listener and streamer for the
 * request. matches accepts only PooledBurner items whose current criteria hold an equal policy id.
 * equals and hashCode also use only the policy id, so two keys with the same policy compare equal
 * whatever their listener or streamer. PooledBurner.acquireDocument reads the listener from the
 * criteria set on it.
 */
package ji.server.burner;

import ji.burn.jiBurnerListener;
import ji.pool.PoolItem;
import ji.pool.PoolKey;
import ji.server.repository.DocumentRepository;
import ji.streamer.client.ExtendedRequestContext;

public class BurnCriteria
    implements PoolKey
{

    public BurnCriteria(String policyId, ExtendedRequestContext streamer, DocumentRepository repository, jiBurnerListener listener)
    {
        this.policyId = policyId;
        this.repository = repository;
        this.listener = listener;
        this.streamer = streamer;
    }

    public boolean matches(PoolItem item)
    {
        if(item instanceof PooledBurner)
            return matchesBurner((PooledBurner)item);
        else
            return false;
    }

    /**
     * The burner's policy id comes from the criteria currently set on it, so a burner with no
     * criteria yields null and never matches.
     */
    public boolean matchesBurner(PooledBurner burner)
    {
        String bId = burner.getPolicyId();
        boolean retValue = false;
        if(bId != null && bId.equals(policyId))
            retValue = true;
        return retValue;
    }

    public String getPolicyId()
    {
        return policyId;
    }

    /**
     * Accepts any BurnCriteria when this key has a policy id, and otherwise only one whose policy
     * id is also null: "A" against null accepts, null against "A" does not.
     */
    public boolean matchesKey(PoolKey item)
    {
        boolean accept = false;
        if(item instanceof BurnCriteria)
        {
            BurnCriteria other = (BurnCriteria)item;
            if(policyId != null)
                accept = true;
            else
            if(other.policyId == null)
                accept = true;
        }
        return accept;
    }

    public jiBurnerListener getListener()
    {
        return listener;
    }

    /**
     * Requires a non-null streamer, or the call throws NullPointerException.
     */
    public String getStreamerName()
    {
        return streamer.getDocumentId();
    }

    /**
     * Yields 31 for a null policy id and 31 plus the id's hash otherwise, which keeps it
     * consistent with equals.
     */
    @Override
    public int hashCode()
    {
        int result = 1;
        result = 31 * result + (policyId != null ? policyId.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if(this == obj)
            return true;
        if(obj == null)
            return false;
        if(getClass() != obj.getClass())
            return false;
        BurnCriteria other = (BurnCriteria)obj;
        if(policyId == null)
        {
            if(other.policyId != null)
                return false;
        } else
        if(!policyId.equals(other.policyId)) {
            return false;
        }
        return true;
    }

    private String policyId;
    private DocumentRepository repository;
    private ExtendedRequestContext streamer;
    private jiBurnerListener listener;
}
