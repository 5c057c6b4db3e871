package startji.logging;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The trace switches, by number, and the log writers, by log name. Text for a name with no writer goes to
 * standard output.
 */
public class jiLogManager {
    public static final int MAX_TRACE = 64;

    /** set while a decoder runs code whose trace output is to be suppressed */
    public static boolean blockTrace = false;

    private static final boolean[] trace = new boolean[MAX_TRACE];
    private static boolean traceException = false;
    private static boolean stackTrace = false;
    private static final Map<String, jiLogWriter> writers = new HashMap<String, jiLogWriter>();

    private jiLogManager() {
    }

    public static boolean isTrace(int id) {
        return id >= 0 && id < MAX_TRACE && trace[id] && !blockTrace;
    }

    /** true when any trace switch is on */
    public static boolean isTrace() {
        if (blockTrace)
            return false;
        for (boolean on : trace)
            if (on)
                return true;
        return false;
    }

    public static void setTrace(int id, boolean on) {
        if (id >= 0 && id < MAX_TRACE)
            trace[id] = on;
    }

    public static boolean isTraceException() {
        return traceException;
    }

    public static void setTraceException(boolean on) {
        traceException = on;
    }

    public static boolean isStackTrace() {
        return stackTrace;
    }

    public static void setStackTrace(boolean on) {
        stackTrace = on;
    }

    public static void setLogWriter(String logName, jiLogWriter writer) {
        synchronized (writers) {
            if (writer == null)
                writers.remove(logName);
            else
                writers.put(logName, writer);
        }
    }

    static jiLogWriter getLogWriter(String logName) {
        synchronized (writers) {
            return writers.get(logName);
        }
    }

    public static void logText(String logName, String text) {
        jiLogWriter writer = getLogWriter(logName);
        if (writer == null) {
            System.out.println(format(logName, text));
        } else {
            writer.logText(writer.createFormattedMessage() ? format(logName, text) : text);
        }
    }

    /** a trace text: written unless trace output is blocked */
    public static void logTraceText(String logName, String text) {
        if (!blockTrace)
            logText(logName, text);
    }

    /** an annotation trace text */
    public static void logAnnotText(String logName, String text) {
        logTraceText(logName, text);
    }

    /** writes which trace switches are on */
    public static void logTraceOptions(String logName) {
        StringBuilder on = new StringBuilder();
        for (int i = 0; i < MAX_TRACE; i++)
            if (trace[i])
                on.append(on.length() > 0 ? "," : "").append(i);
        logText(logName, "Trace options: " + (on.length() > 0 ? on.toString() : "none"));
    }

    /** an exception: its text, and its stack trace when stack traces are on */
    public static void handleException(String logName, Throwable throwable) {
        if (throwable == null)
            return;
        logText(logName, String.valueOf(throwable));
        if (stackTrace || traceException)
            logTraceStackTrace(logName, throwable);
    }

    public static void logTraceStackTrace(String logName, Throwable throwable) {
        if (throwable == null)
            return;
        jiLogWriter writer = getLogWriter(logName);
        if (writer == null)
            throwable.printStackTrace(System.out);
        else
            writer.logStackTrace(throwable);
    }

    private static String format(String logName, String text) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        return time + " [" + logName + "] " + text;
    }
}
