package ji.server.control;

import java.io.IOException;

import javax.servlet.ServletException;

import ji.net.RequestException;

/**
 * represents a processor of multipart, POST requests.
 */
public interface RequestHandler
{
    /**
     * process multipart posted request details.
     * @param burnRequest multipart parsed request
     */
    public void handle(MultipartControlRequest burnRequest) throws ServletException, IOException, RequestException;
}
