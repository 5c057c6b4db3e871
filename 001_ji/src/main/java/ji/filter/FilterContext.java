package ji.filter;

import ji.conversation.Conversation;
import ji.logging.jiLogger;

/** What a filter hands its decoder on initialisation. */
public interface FilterContext {

	jiLogger getLogger();

	Conversation getSession();

	/** The host's file info. */
	String getLabel();

	String getTempPath();

	FilterConfig2 getOwner();
}
