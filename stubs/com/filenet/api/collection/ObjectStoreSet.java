/*
 * Stand-in for the content engine client API (com.filenet.api), whose server can't be had here: the engine
 * keeps its object stores, folders and versioned documents in a directory on this machine (see core.Connection).
 */
package com.filenet.api.collection;

import java.util.Iterator;
import java.util.List;

import com.filenet.api.core.ObjectStore;

public class ObjectStoreSet {
	private final List<ObjectStore> stores;

	public ObjectStoreSet(List<ObjectStore> stores) {
		this.stores = stores;
	}

	public Iterator iterator() {
		return stores.iterator();
	}
}
