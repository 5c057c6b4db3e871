/*
 * A checked exception that passes its message and underlying cause to Exception.
 */
package ji.server;

public class ServerException extends Exception {

    public ServerException(String msg, Throwable e) {
        super(msg, e);
    }
}
