package jibs;

import java.util.HashMap;

/**
 * Register the jars that are provided by the application and can be
 * used to load class from.
 */
public class JarLibraries extends LibraryRuleBase
	{
	/** Class provided by the Aspose Jar. */
	private static final EmbeddedJarRule asposeJar;
	/** Class provided by the Dom4j Jar. */
	private static final EmbeddedJarRule dom4jJar;
	/** Class provided by the lowagie jar. */
	private static final EmbeddedJarRule iTextJar;
	/** Class provided by the jsr173 Jar. */
	private static final EmbeddedJarRule jsr173Jar;
	/** Class provided by the stax2 jar. */
	private static final EmbeddedJarRule stax2Jar;
	/** Class provided by the woodstox jar. */
	private static final EmbeddedJarRule woodstoxJar;
	/** Classes provided by the server internal jar. */
	final static EmbeddedJarRule serverInternalJar;
	/**
	 * All rules are built once when the class is loaded. Every loader that registers them shares
	 * the same instances, including any status the loader records on them.
	 */
	static
		{
			// This pattern is excluded from the iText rule. The same pattern appears among the
			// server internal jar's patterns, so those classes are not attributed to the iText
			// jar.
			String[] iTextExcludes = { "com/lowagie/text/pdf/Z*"};

		asposeJar =
					new EmbeddedJarRule("aspose", new String[] { "aspose-cells-7.3.5.jar"}, new String[] { "com/aspose/*"}, null, 0);

		dom4jJar = new EmbeddedJarRule("dom4j", new String[] { "dom4j-1.6.1.jar"}, new String[] { "org/dom4j/*"}, null, 0);

		// The rule name and the jar file name differ. Lookups by rule name use "iText", not the
		// jar name.
		iTextJar =
					new EmbeddedJarRule("iText", new String[] { "galranix-ext3.jar"}, new String[] { "com/lowagie/*"}, iTextExcludes, 1);

		// Patterns may name a single class, as with XMLConstants, or a whole package ending in
		// "*".
		jsr173Jar =
					new EmbeddedJarRule(	"jsr173", new String[] { "jsr173_1.0_api.jar"},
											new String[] { "javax/xml/XMLConstants", "javax/xml/namespace/*", "javax/xml/stream/*"},
											null, 1);

		stax2Jar = new EmbeddedJarRule("stax2", new String[] { "stax2-api-3.0.2.jar"}, new String[] { "org/codehaus/stax2/*"}, null, 0);

		woodstoxJar =
						new EmbeddedJarRule("woodstox-core", new String[] {"woodstox-core-asl-4.0.8.jar"}, new String[] {"com/ctc/wstx/*"}, null, 0);

		// The only rule with several jar-independent vendor packages; it also claims
		// com/lowagie/text/pdf/Z*.
		serverInternalJar =
							new EmbeddedJarRule("server.internal",
							new String[] { "server.internal.jar"},
							new String[] {	"com/galranix/asposecells/*", "com/galranix/ooxml/*", "com/peldevo/*", "com/idrsolutions/pdf/*",
											"com/lowagie/text/pdf/Z*", "com/objectplanet/image/*", "com/sanatech/*",
											"galranix*", "ji/*", "org/jpedal/*", "startji/*",
											"sun/net/www/protocol/daejaservlet/*", "v1com/galranix/*"
							}, new String[] { "lic-server.v1"}, 0);
		}

	/**
	 * Register the default rules and the rules for the jars above.
	 * @param providers the map to contain the provider records.
	 */
	public static final void register(HashMap providers)
		{
		// Defaults go in first. HashMap.put replaces an entry with the same name, so the rules
		// below win over any default of that name.
		registerDefaults(providers);
		providers.put(asposeJar.getName(), asposeJar);
		providers.put(dom4jJar.getName(), dom4jJar);
		providers.put(iTextJar.getName(), iTextJar);
		providers.put(jsr173Jar.getName(), jsr173Jar);
		providers.put(stax2Jar.getName(), stax2Jar);
		providers.put(woodstoxJar.getName(), woodstoxJar);
		providers.put(serverInternalJar.getName(), serverInternalJar);
		}
	}
