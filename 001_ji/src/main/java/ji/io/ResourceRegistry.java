package ji.io;

import java.util.HashMap;
import java.util.Map;

/**
 * The resources held under a log or source name, released together when their owner stops.
 */
public abstract class ResourceRegistry {

	static final Map<String, ResourceRegistry> REGISTRY = new HashMap<String, ResourceRegistry>();

	/** The resources held under the name, or null. */
	public static synchronized ResourceRegistry lookup(String name) {
		return REGISTRY.get(name);
	}

	/** Releases the resources and forgets the name. */
	public abstract void close();
}
