package ji.ce;

/**
 * An object fetched from the content engine; not valid when the fetch found nothing.
 */
public class ServerVersionChecker {
	private final Object object;

	public ServerVersionChecker(Object object) {
		this.object = object;
	}

	public boolean isValid() {
		return object != null;
	}

	public Object getObject() {
		return object;
	}
}
