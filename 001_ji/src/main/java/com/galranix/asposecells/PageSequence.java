package com.galranix.asposecells;

/** The pages of a sheet and the log their layout writes to. */
public class PageSequence {

	/** Level 1 messages are written while level is at least 1. */
	public interface Logger {
		void log(int level, String message);
	}

	private final Logger logger;

	public PageSequence(Logger logger) {
		this.logger = logger;
	}

	public Logger getLogger() {
		return logger;
	}

}
