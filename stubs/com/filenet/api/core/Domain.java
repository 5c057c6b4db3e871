/*
 * Stand-in for the content engine client API (com.filenet.api), whose server can't be had here: the engine
 * keeps its object stores, folders and versioned documents in a directory on this machine (see core.Connection).
 */
package com.filenet.api.core;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.filenet.api.collection.ObjectStoreSet;

public class Domain {
	final Connection connection;

	Domain(Connection connection) {
		this.connection = connection;
	}

	/** The object stores, one for each subdirectory of the engine directory, by name. */
	public ObjectStoreSet get_ObjectStores() {
		List<ObjectStore> stores = new ArrayList<ObjectStore>();
		String[] names = connection.getRoot().list();
		if (names != null) {
			Arrays.sort(names);
			for (String n : names)
				if (new File(connection.getRoot(), n).isDirectory())
					stores.add(new ObjectStore(this, n));
		}
		return new ObjectStoreSet(stores);
	}
}
