/*
 * Answers permission questions by testing the document's access mask against engine access rights.
 */
package ji.ce;

import com.filenet.api.constants.AccessRight;
import com.filenet.api.core.Document;

/**
 * What the session user may do with a document, from the access rights the engine grants.
 */
public class DocumentPermissions {
	private static boolean allowed(Document doc, AccessRight right) {
		Integer mask = doc.getAccessAllowed();
		// Every bit of the right must be set, not just one; a null mask denies every right.
		return mask != null && (mask.intValue() & right.getValue()) == right.getValue();
	}

	public static boolean canCheckinMajor(Document doc) {
		return allowed(doc, AccessRight.MAJOR_VERSION);
	}

	public static boolean canCheckinMinor(Document doc) {
		return allowed(doc, AccessRight.MINOR_VERSION);
	}

	public static boolean canAddToContainer(Document doc) {
		return allowed(doc, AccessRight.LINK);
	}

	public static boolean isWritable(Document doc) {
		return allowed(doc, AccessRight.WRITE);
	}

	public static boolean canDelete(Document doc) {
		return allowed(doc, AccessRight.DELETE);
	}
}
