/*
 * Stand-in for the content engine client API (com.filenet.api), whose server can't be had here: the engine
 * keeps its object stores, folders and versioned documents in a directory on this machine (see core.Connection).
 */
package com.filenet.api.exception;

public class EngineRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final ExceptionCode code;

	public EngineRuntimeException(ExceptionCode code, String message) {
		super(message);
		this.code = code;
	}

	public ExceptionCode getExceptionCode() {
		return code;
	}
}
