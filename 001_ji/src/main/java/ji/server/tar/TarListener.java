package ji.server.tar;

/** Told of each entry as it is extracted. */
public interface TarListener
{
	void report(String message);
}
