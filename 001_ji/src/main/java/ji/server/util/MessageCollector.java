/*
 * A ServerControl that keeps logged text and reported errors in memory and also forwards them to
 * jiLogManager under its log name. Loggers from getLogger send plain messages to log2 and pass any
 * logged throwable to handleError, wrapped as needed. sendCommand and getVersion then render the
 * stored errors as newline-separated text: the first as localized messages from ServerSupport, the
 * second as each InitException's fixed description. isRunning reports whether any error has been
 * recorded.
 */
package ji.server.util;

import java.util.Vector;

import ji.logging.jiLogger;
import ji.server.ServerControl;
import ji.server.ServerException;
import startji.logging.jiLogManager;

public class MessageCollector implements ServerControl {

    private String logName;
    private Vector messages = null;
    public Vector entries = null;
    private boolean trace;

    public MessageCollector(String name) {
	this.logName = name;
	trace = false;
    }

    /**
     * The error list is created on the first error, so isRunning stays false until then.
     */
    public void handleError(ServerException ex) {
      if (messages == null)
        messages = new Vector();
      messages.add(ex);
      jiLogManager.logTraceStackTrace(logName, ex);
    }

    public void log3(String msg) {
      log2(msg, false);
    }

    /**
     * A null message is dropped without creating the list or logging; the trace flag reaches
     * Entry, which stores only the text.
     */
    public void log2(String msg, boolean trace) {
      if (msg != null) {
        if (entries == null)
          entries = new Vector();
        entries.add(new Entry(msg, trace));
        jiLogManager.logText(logName, msg);
      }
    }

 /**
  * Both arguments go straight to ServerSupport.getMessageOrThrow, and each stored error is read as
  * an InitException for its code and arguments; the result is "" when nothing was recorded.
  */
 public String sendCommand(String ignore, String locale) throws ServerException {
  String result = "";
  if (messages != null) {
   StringBuffer sb = new StringBuffer();
   for (int i = 0, n = messages.size(); i < n; i++) {
    if (i > 0)
     sb.append("\n");
    InitException e = (InitException)messages.get(i);
    sb.append(ServerSupport.getMessageOrThrow(e.getErrorCode(), e.getArgs(), ignore, locale));
   }
   result = sb.toString();
  }
  return result;
 }

  public String getVersion() {
    return buildMessageText(true);
  }

  /**
   * With the flag set, an InitException contributes its fixed description and any other throwable
   * its message. getVersion always passes true.
   */
  private String buildMessageText(boolean includeErrorDescription) {
    String result = "";
    if (messages != null) {
      StringBuffer sb = new StringBuffer();
      for (int i = 0, n = messages.size(); i < n; i++) {
        if (i > 0)
          sb.append("\n");
        Object o = messages.get(i);
        if (includeErrorDescription && o instanceof InitException) {
          InitException e = (InitException)o;
          sb.append(e.getErrorDescription());
        } else if (o instanceof Throwable) {
          Throwable t = (Throwable)o;
          sb.append(t.getMessage());
        }
      }
      result = sb.toString();
    }
    return result;
  }

    public boolean isRunning() {
	return (messages != null);
    }

    public jiLogger getLogger(boolean trace) {
	return new LoggerAdapter(this, trace);
    }

    /**
     * The flag is read only by isConnected; loggers keep the flag given to getLogger.
     */
    public void setDebug(boolean debug) {
	this.trace = debug;
    }

    public boolean isConnected() {
	return trace;
    }

    class LoggerAdapter implements jiLogger {
	private boolean trace;
	private ServerControl target;

	public LoggerAdapter(ServerControl target, boolean trace) {
	    this.trace = trace;
	    this.target = target;
	}

	/**
	 * A throwable that is not an InitException, including null, is wrapped under the default code
	 * before being recorded.
	 */
	public void log(String msg, Throwable t) {
	    target.log2(msg, trace);
	    if (t instanceof InitException)
	      target.handleError((InitException)t);
	    else
	      target.handleError(new InitException(t));
	}

	public void log(String msg) {
	    target.log2(msg, trace);
	}
    }

  class Entry {
    String text;

    Entry(String msg, boolean trace) {
      text = msg;
    }
  }
}
