package ji.annotate.api;

/** The measured size of a laid-out annotation text, as rotation layout takes it. */
public interface ServerVersionChecker {
	int getWidth();

	int getHeight();
}
