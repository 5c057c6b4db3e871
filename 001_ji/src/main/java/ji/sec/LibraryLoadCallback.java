package ji.sec;

/** Loads a native library file (by absolute path) chosen by SecureLoader. */
public interface LibraryLoadCallback
{
	void loadLibrary(String file);
}
