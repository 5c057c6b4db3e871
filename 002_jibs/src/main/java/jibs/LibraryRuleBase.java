package jibs;

import java.util.HashMap;

/**
 * Base of the embedded-jar rule registries (JarLibraries).
 */
public class LibraryRuleBase
	{
	/**
	 * Registers the default rules. There are none: every rule the server uses is registered by
	 * the subclass, which puts its own rules in after this call.
	 * @param providers the map of rule name to EmbeddedJarRule.
	 */
	protected static void registerDefaults(HashMap providers)
		{
		}
	}
