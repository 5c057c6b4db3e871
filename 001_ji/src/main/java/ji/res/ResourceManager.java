package ji.res;

import java.util.HashMap;

/** Messages of a burn, in the resource context (language) registered for its id. */
public class ResourceManager
{
	private static final HashMap contexts = new HashMap();

	public static void register(Object resourceContext, Object id)
	{
		synchronized (contexts) {
			contexts.put(id, resourceContext);
		}
	}

	public static String getString(int messageId, String id)
	{
		Object context;
		synchronized (contexts) {
			context = contexts.get(id);
		}
		return MessageLookup.getMessage(messageId, context, id);
	}
}
