/*
 * Stand-in for the content engine client API (com.filenet.api), whose server can't be had here: the engine
 * keeps its object stores, folders and versioned documents in a directory on this machine (see core.Connection).
 */
package com.filenet.api.core;

import java.io.File;

import com.filenet.api.collection.ContentElementList;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.util.Id;

/** Entry points of the engine: connections, fetched and new objects. */
public class Factory {
	public static class Connection {
		public static com.filenet.api.core.Connection getConnection(String uri) {
			return new com.filenet.api.core.Connection(uri);
		}
	}

	public static class Domain {
		public static com.filenet.api.core.Domain fetchInstance(com.filenet.api.core.Connection connection, String name, PropertyFilter filter) {
			return new com.filenet.api.core.Domain(connection);
		}
	}

	public static class ObjectStore {
		public static com.filenet.api.core.ObjectStore fetchInstance(com.filenet.api.core.Domain domain, String name, PropertyFilter filter) {
			com.filenet.api.core.ObjectStore store = new com.filenet.api.core.ObjectStore(domain, name);
			if (!store.dir.isDirectory())
				throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, "Object store " + name + " not found");
			return store;
		}
	}

	public static class Document {
		public static com.filenet.api.core.Document fetchInstance(com.filenet.api.core.ObjectStore store, Id id, PropertyFilter filter) {
			return com.filenet.api.core.Document.load(store, id);
		}

		public static com.filenet.api.core.Document createInstance(com.filenet.api.core.ObjectStore store, String classId) {
			return com.filenet.api.core.Document.create(store, classId);
		}
	}

	public static class Folder {
		/** A folder by its path from the root folder, such as "/A/B". */
		public static com.filenet.api.core.Folder fetchInstance(com.filenet.api.core.ObjectStore store, String path, PropertyFilter filter) {
			if (!new File(new File(store.dir, "folders"), path).isDirectory())
				throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, "Folder " + path + " not found in " + store.name);
			return new com.filenet.api.core.Folder(store, path);
		}
	}

	public static class ContentTransfer {
		public static com.filenet.api.core.ContentTransfer createInstance() {
			return new com.filenet.api.core.ContentTransfer();
		}
	}

	public static class ContentElement {
		public static ContentElementList createList() {
			return new ContentElementList();
		}
	}
}
