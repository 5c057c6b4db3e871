package ji.server.burner;

import ji.server.burner.batch.DocumentRedactionHandler;

/**
 * Makes the persistence of a redaction controller from its configured type: "online" (the
 * default) keeps scheduled burns only until they complete, "file" keeps them with the documents
 * of the batch directories.
 */
public class RedactionPersistenceFactory
{
	public static RedactionPersistence createPersistence(String name, String type) throws BurnException
	{
		RedactionPersistence persistence;
		if (type == null || jiBurnScheduleConstants.ONLINE.equalsIgnoreCase(type)) {
			persistence = new DeletingRedactionListener();
		} else if (jiBurnScheduleConstants.FILE.equalsIgnoreCase(type)) {
			persistence = new DocumentRedactionHandler();
		} else {
			throw new BurnException("Invalid configuration:  redactionPersistence=" + type + "  Must be 'online' or 'file'");
		}
		persistence.init(name);
		return persistence;
	}
}
