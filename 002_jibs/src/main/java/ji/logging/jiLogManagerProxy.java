package ji.logging;

import startji.logging.jiLogManager;

/**
 * A jiLogger that writes to the log writer that jiLogManager holds for one log name.
 */
public class jiLogManagerProxy implements jiLogger {
    private final String logName;

    public jiLogManagerProxy(String logName) {
        this.logName = logName;
    }

    public void log(String message) {
        jiLogManager.logText(logName, message);
    }

    public void log(String message, Throwable throwable) {
        if (message != null && message.length() > 0)
            jiLogManager.logText(logName, message);
        if (throwable != null)
            jiLogManager.handleException(logName, throwable);
    }
}
