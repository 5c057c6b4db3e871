package ji.document;

/** A search whose progress is kept for the client that asked for it. */
public interface TrackedSearch {

	void setClientId(int clientId);
}
