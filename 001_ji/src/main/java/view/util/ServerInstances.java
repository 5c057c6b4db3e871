package view.util;

/** The server instances (by name) set up in this JVM, with the options they were registered with. */
public class ServerInstances {

	/** The working area settings of the bootstrap (jibs.WorkingAreaConfig), under the server's name. */
	public static void register(String name, boolean readOnly, boolean shared, boolean clearable, Object owner) {
		jibs.WorkingAreaConfig.setup(name, readOnly, shared, clearable, owner);
	}
}
