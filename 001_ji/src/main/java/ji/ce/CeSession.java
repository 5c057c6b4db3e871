package ji.ce;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

import com.filenet.api.collection.ContentElementList;
import com.filenet.api.constants.AutoClassify;
import com.filenet.api.constants.CheckinType;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.constants.ReservationType;
import com.filenet.api.core.Connection;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.Document;
import com.filenet.api.core.Domain;
import com.filenet.api.core.Factory;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.util.Id;
import com.filenet.api.util.UserContext;

import ji.logging.jiLogger;

/**
 * A session with the content engine at uri, run as the user of a CeUserContext: its JAAS subject
 * when JAAS is used, else a subject made from its user name and password under the stanza. The
 * subject stays pushed on this thread until logout.
 */
public class CeSession {
	private final jiLogger logger;
	private final Domain domain;
	private boolean pushed;

	public CeSession(jiLogger logger, CeUserContext user, String stanza, String uri, boolean jaas) {
		this.logger = logger;
		Connection connection = Factory.Connection.getConnection(uri);
		Subject subject = jaas ? (Subject) user.getUserContext()
				: UserContext.createSubject(connection, user.getUser(), user.getPassword(), stanza);
		UserContext.get().pushSubject(subject);
		pushed = true;
		try {
			domain = Factory.Domain.fetchInstance(connection, null, null);
		} catch (RuntimeException e) {
			UserContext.get().popSubject();
			pushed = false;
			throw e;
		}
	}

	/** The document, or an invalid result when the engine has no such document. */
	public ServerVersionChecker fetchDocument(String objectStore, String id) {
		try {
			ObjectStore os = Factory.ObjectStore.fetchInstance(domain, objectStore, null);
			return new ServerVersionChecker(Factory.Document.fetchInstance(os, new Id(id), null));
		} catch (EngineRuntimeException e) {
			if (e.getExceptionCode() != ExceptionCode.E_OBJECT_NOT_FOUND)
				throw e;
			logger.log(e.getMessage());
			return new ServerVersionChecker(null);
		}
	}

	/**
	 * Adds to folders the folder at each level of the path (e.g. A, then A/B) in the first object
	 * store that holds the whole path; adds nothing when none does.
	 */
	public void findFolders(String[] path, List folders) {
		for (Iterator it = domain.get_ObjectStores().iterator(); it.hasNext();) {
			ObjectStore os = (ObjectStore) it.next();
			int found = folders.size();
			try {
				StringBuffer folderPath = new StringBuffer();
				for (int i = 0; i < path.length; i++) {
					folderPath.append('/').append(path[i]);
					folders.add(Factory.Folder.fetchInstance(os, folderPath.toString(), null));
				}
				return;
			} catch (EngineRuntimeException e) {
				if (e.getExceptionCode() != ExceptionCode.E_OBJECT_NOT_FOUND)
					throw e;
				folders.subList(found, folders.size()).clear();
			}
		}
	}

	/**
	 * Stores the content as a new document of the same class (newDoc) or as a new version of the
	 * document (replace: check out, then check in; a refused check-in cancels the check-out);
	 * returns false when neither is asked for.
	 */
	public boolean storeDocument(DocumentId docId, boolean newDoc, boolean replace, InputStream input, long size,
			CheckinType checkinType, String mimeType, jiLogger log) {
		if (!newDoc && !replace) {
			log.log("Document " + docId + " not stored: no save type");
			return false;
		}
		ObjectStore os = Factory.ObjectStore.fetchInstance(domain, docId.objectStore, null);
		Document doc = Factory.Document.fetchInstance(os, new Id(docId.getId()), null);
		Document target;
		if (newDoc) {
			target = Factory.Document.createInstance(os, doc.getClassName());
		} else {
			doc.checkout(ReservationType.EXCLUSIVE, null, null, null);
			doc.save(RefreshMode.REFRESH);
			target = (Document) doc.get_Reservation();
		}
		ContentTransfer content = Factory.ContentTransfer.createInstance();
		content.setCaptureSource(input);
		content.set_ContentType(mimeType);
		ContentElementList elements = Factory.ContentElement.createList();
		elements.add(content);
		target.set_ContentElements(elements);
		if (mimeType != null)
			target.set_MimeType(mimeType);
		try {
			target.checkin(AutoClassify.DO_NOT_AUTO_CLASSIFY, checkinType);
			target.save(RefreshMode.REFRESH);
		} catch (EngineRuntimeException e) {
			if (!newDoc)
				doc.cancelCheckout().save(RefreshMode.REFRESH);
			throw e;
		}
		log.log("Stored " + size + " bytes of " + docId + " as " + checkinType + " version " + target.get_Id());
		return true;
	}

	public void logout() throws LoginException {
		if (pushed) {
			UserContext.get().popSubject();
			pushed = false;
		}
	}
}
