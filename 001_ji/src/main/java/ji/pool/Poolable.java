package ji.pool;

/**
 * The settings a servlet's pool entries are made from.
 */
public interface Poolable extends EntryFactory
{
}
