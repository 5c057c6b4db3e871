/*
 * Declares what a server controller must offer: two logging calls, error handling, running and
 * connection checks, sending commands that may throw ServerException, version, logger and debug
 * switch.
 */
package ji.server;

import ji.logging.jiLogger;

public interface ServerControl {

    public void log2(String args, boolean earlyInitPhase);

    public void log3(String string);

    public void handleError(ServerException se);

    public boolean isRunning();

    public String sendCommand(String command, String operation) throws ServerException;

    public String getVersion();

    public jiLogger getLogger(boolean loggingRequired);

    public void setDebug(boolean val);

    public boolean isConnected();
}
