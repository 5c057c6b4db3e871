package jibs;

/**
 * A unit of size, and the parser of size settings such as "5mb", "512kb" or "512" (a number with no
 * unit is in the default unit given).
 */
public final class DurationParser
	{
	public static final DurationParser BYTES = new DurationParser("bytes", new String[] { "b", "bytes" }, 1L);
	public static final DurationParser KILOBYTES = new DurationParser("kilobytes", new String[] { "k", "kb" }, 1024L);
	public static final DurationParser MEGABYTES = new DurationParser("megabytes", new String[] { "m", "mb" }, 1024L * 1024L);
	public static final DurationParser GIGABYTES = new DurationParser("gigabytes", new String[] { "g", "gb" }, 1024L * 1024L * 1024L);
	/** the unit of a log file size with no unit given */
	public static final DurationParser DEFAULT_UNIT = BYTES;

	private static final DurationParser[] UNITS = { BYTES, KILOBYTES, MEGABYTES, GIGABYTES };

	private final String name;
	private final String[] suffixes;
	private final long bytes;

	private DurationParser(String name, String[] suffixes, long bytes)
		{
		this.name = name;
		this.suffixes = suffixes;
		this.bytes = bytes;
		}

	public long getBytes()
		{
		return bytes;
		}

	/**
	 * @return the size in bytes
	 * @throws IllegalArgumentException if the value is not a number with an optional known unit
	 */
	public static long parse(String value, DurationParser defaultUnit)
		{
		if (value == null)
			throw new IllegalArgumentException("no size given");
		String v = value.trim().toLowerCase();
		int end = v.length();
		while (end > 0 && !Character.isDigit(v.charAt(end - 1)))
			end--;
		String number = v.substring(0, end).trim();
		DurationParser unit = unitOf(v.substring(end).trim(), defaultUnit);
		if (unit == null)
			throw new IllegalArgumentException("unknown size unit in " + value);
		try
			{
			return Long.parseLong(number) * unit.bytes;
			}
		catch (NumberFormatException e)
			{
			throw new IllegalArgumentException("not a size: " + value);
			}
		}

	/** @return the name of the unit a size value is given in, "bytes" when it has none */
	public static String describe(String value)
		{
		String v = value == null ? "" : value.trim().toLowerCase();
		int end = v.length();
		while (end > 0 && !Character.isDigit(v.charAt(end - 1)))
			end--;
		DurationParser unit = unitOf(v.substring(end).trim(), DEFAULT_UNIT);
		return unit == null ? "" : unit.name;
		}

	private static DurationParser unitOf(String suffix, DurationParser defaultUnit)
		{
		if (suffix.length() == 0)
			return defaultUnit;
		for (int i = 0; i < UNITS.length; i++)
			for (int j = 0; j < UNITS[i].suffixes.length; j++)
				if (UNITS[i].suffixes[j].equals(suffix))
					return UNITS[i];
		return null;
		}

	public String toString()
		{
		return name;
		}
	}
