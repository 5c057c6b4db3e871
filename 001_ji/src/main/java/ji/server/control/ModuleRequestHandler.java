package ji.server.control;

import java.io.IOException;

import javax.servlet.ServletException;

import ji.net.RequestException;

/**
 * handler of parsed requests.
 */
public interface ModuleRequestHandler
{
    /**
     * service a single request.
     * @param burnRequest request info. it is parsed already.
     */
    public void handle(MultipartControlRequest burnRequest)
        throws IOException, ServletException, RequestException;
}
