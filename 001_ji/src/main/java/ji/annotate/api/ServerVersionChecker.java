package ji.annotate.api;

/** The size a rotated layout takes for a mirrored resource. */
public interface ServerVersionChecker {

	int getWidth();

	int getHeight();
}
