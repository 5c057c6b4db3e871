package view.util;

import java.util.Hashtable;

/** The server instances (by name) set up in this JVM, with the options they were registered with. */
public class ServerInstances {

	private static final Hashtable instances = new Hashtable();

	public static void register(String name, boolean shared, boolean remote, boolean local, Object owner) {
		instances.put(name, new boolean[] { shared, remote, local });
	}
}
