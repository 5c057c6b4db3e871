package ji.graphic;

import java.awt.Component;

import ji.document.DocumentModel;
import ji.v1event.EventSink;
import ji.v1event.ProgressEvent;

import startji.logging.jiLogManager;

/** Messages for the user. On the server there is no screen: they go to the log of the given name. */
public class GraphicUtils {

	public static void showMessage(String message, DocumentModel document, String logName) {
		jiLogManager.logText(logName, message);
	}

	/** Also hands the message to the sink as a message event (type 9) from the parent. */
	public static void showMessage(String title, String message, Component parent, int seconds, Object icon, EventSink sink, String logName) {
		jiLogManager.logText(logName, title + ": " + message);
		if (sink != null) {
			sink.handleEvent(new ProgressEvent(parent != null ? (Object) parent : GraphicUtils.class, 9, message));
		}
	}

	public static void showWarning(String message, DocumentModel document, String logName) {
		jiLogManager.logText(logName, "Warning: " + message);
	}
}
