package jibs;

import java.util.HashMap;

/**
 * The settings of each working area, by name: whether it is read-only, shared with other servers, and
 * whether its files are cleared when the area is emptied.
 */
public class WorkingAreaConfig
	{
	private static final HashMap configs = new HashMap();

	final boolean readOnly;
	final boolean shared;
	final boolean clearable;
	final Object owner;

	private WorkingAreaConfig(boolean readOnly, boolean shared, boolean clearable, Object owner)
		{
		this.readOnly = readOnly;
		this.shared = shared;
		this.clearable = clearable;
		this.owner = owner;
		}

	public static void setup(String name, boolean readOnly, boolean shared, boolean clearable, Object owner)
		{
		synchronized (configs)
			{
			configs.put(name, new WorkingAreaConfig(readOnly, shared, clearable, owner));
			}
		}

	static WorkingAreaConfig get(String name)
		{
		synchronized (configs)
			{
			return (WorkingAreaConfig) configs.get(name);
			}
		}
	}
