/*
 * Stand-in for the content engine client API (com.filenet.api), whose server can't be had here: the engine
 * keeps its object stores, folders and versioned documents in a directory on this machine (see core.Connection).
 */
package com.filenet.api.collection;

import java.util.ArrayList;

/** The content elements of a document (core.ContentTransfer objects); the engine keeps the first. */
public class ContentElementList extends ArrayList {
	private static final long serialVersionUID = 1L;
}
