/*
 * Keeps one record per thread in a ThreadLocal: setContext replaces the current thread's record,
 * getContextValue reads its value, and clear removes it. getContextValue needs a prior setContext
 * on the same thread, because with no record the cast yields null and reading value throws
 * NullPointerException.
 */
package ji.server.util;

/**
 * Holds contextual data for the current thread.
 */
public class ServerContextHolder {

    private static ThreadLocal           contextHolder   = new ThreadLocal();

    private String name;
    private String location;
    private String type;
    private Object value;
    private ServerContextHolder(String name1, String location1, String type1, Object value1) {
        location = location1;
        name     = name1;
        type     = type1;
        value    = value1;
    }

    public static void setContext(String name, String location, String type, Object value) {
        contextHolder.set(new ServerContextHolder(name, location, type, value));
    }

    public static Object getContextValue() {
        return ((ServerContextHolder)contextHolder.get()).value;
    }

    /**
     * clears the context by removing it from the current thread
     */
    public static void clear() {
        if (contextHolder != null) {
            contextHolder.remove();
        }
    }


}
