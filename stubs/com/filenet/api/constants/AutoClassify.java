/*
 * Stand-in for the content engine client API (com.filenet.api), whose server can't be had here: the engine
 * keeps its object stores, folders and versioned documents in a directory on this machine (see core.Connection).
 */
package com.filenet.api.constants;

public enum AutoClassify {
	DO_NOT_AUTO_CLASSIFY
}
