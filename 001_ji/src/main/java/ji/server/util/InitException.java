/*
 * An exception for server startup failures that carries a numeric error code and optional message
 * arguments along with the usual message and cause. Every constructor chains to the four-argument
 * one, and any constructor not given a code uses 1351. getErrorDescription turns the code into a
 * fixed sentence for users, followed by a request to contact the administrator.
 */
package ji.server.util;

import ji.server.ServerException;

public class InitException extends ServerException {

  private int errorCode;
  private String[] args;

  public InitException(Throwable e) {
    // Wraps a cause under the default code, with no arguments and a generic message.
    this(1351, null, "Server initialisation error", e);
  }

  public InitException(String msg) {
    // The text becomes the exception message and the arguments stay null.
    this(1351, msg);
  }

  public InitException(int errorCode) {
    this(errorCode, null, "Server initialisation error");
  }

  public InitException(int errorCode, String description) {
    this(errorCode, null, description);
  }

  public InitException(int errorCode, String[] args, String message) {
    this(errorCode, args, message, null);
  }

  public InitException(int errorCode, String[] args, String message, Throwable cause) {
    super(message, cause);
    this.errorCode = errorCode;
    this.args = args;
  }

  public int getErrorCode() {
    return errorCode;
  }

  public String[] getArgs() {
    return args;
  }

  /**
   * Only codes 1352 to 1354 get their own sentence; any other code, including the default 1351,
   * gets the generic one. For example, code 1354 yields the libraries sentence followed by the
   * administrator sentence.
   */
  public String getErrorDescription() {
    StringBuffer sb = null;
    switch (errorCode) {
    case 1352:
      sb = new StringBuffer("The viewer service is not licensed.  ");
      break;
    case 1353:
      sb = new StringBuffer("The viewer service resources could not be located.  ");
      break;
    case 1354:
      sb = new StringBuffer("The viewer service libraries failed to load.  ");
      break;
    default:
      sb = new StringBuffer("The viewer service could not be started.  ");
      break;
    }
    sb.append("Please contact your system administrator.  ");
    return sb.toString();
  }

}
