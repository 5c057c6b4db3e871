/*
 * Serves the server's log files over HTTP. An "html" request is forwarded to a JSP with its
 * parameters rebuilt into a query string. "updating" and "download" requests stream one log file
 * as plain text. init must run first, because it fixes the canonical log folder that every file
 * request is checked against. A polling client asks for the tail of a growing log with a Range
 * header, and doGet turns that into a 206 answer whose body comes from readFileRange.
 */
package ji.server.servlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.server.util.ServletPaths;
import ji.server.util.cl.WorkingDirectoryException;

public class LoggerServlet extends HttpServlet
{
    private static final long serialVersionUID = 1L;

    /** The working folder in which ClientLoggerServlet keeps the client logs: its canonical path and a separator. */
    private String logDirectory;

    @Override
    public void init() throws ServletException
    {
        try
        {
            // The trailing separator makes the prefix test in doGet match only files inside the
            // folder: with the folder at /srv/logs, "/srv/logs/" does not prefix
            // "/srv/logs2/a.txt".
            logDirectory = ServletPaths.createServletWorkingDirectory(getServletContext(), "logs", "logs", null, false).getCanonicalPath() + File.separator;
        }
        catch (WorkingDirectoryException | IOException e)
        {
            // A folder that can't be created or resolved fails init, so the servlet is not put
            // into service.
            throw new ServletException(e);
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // POST is handled exactly like GET, so parameters may come from either the query string or
        // a form body.
        doGet(request, response);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        String act = request.getParameter("act");

        if ("html".equals(act))
        {
            // Each name=value pair is appended as getParameterValues returns it, already decoded
            // and not encoded again, in the order the container lists the names; act=html and id=7
            // give "/Logging.jsp?act=html&id=7".
            StringBuffer location_buffer = new StringBuffer("/Logging.jsp");

            Enumeration parmnames = request.getParameterNames();
            boolean first = true;

            while (parmnames.hasMoreElements())
            {
                String parmname = (String)parmnames.nextElement();
                String[] parmvalues = request.getParameterValues(parmname);
                for (int i=0; i<parmvalues.length; i++)
                {
                    if (first)
                    {
                        location_buffer.append('?');
                    }
                    else
                    {
                        location_buffer.append('&');
                    }
                    first = false;
                    location_buffer.append(parmname + "=" + parmvalues[i]);
                }
            }

            // The method goes on after the forward, but act is "html", so the next test fails and
            // nothing more is written.
            getServletContext().getRequestDispatcher(location_buffer.toString()).forward(request, response);
        }

        if ("updating".equals(act) || "download".equals(act))
        {
            boolean download = "download".equals(act);
            String finished_s = request.getParameter("finished");
            // Only the exact string "true" marks the log as finished; any other value, or none,
            // leaves the total in Content-Range as "*".
            boolean finished = finished_s != null && finished_s.equals("true");

            // URLDecoder decodes the value once more after the container's own parameter decoding,
            // and it also turns '+' into a space.
            String path = URLDecoder.decode(request.getParameter("file"), "UTF-8");

            //  We need to find this path to writeout to the OutputStream; only the client logs are served
            File file = new File(path);
            // The canonical path removes ".." parts and resolves links before the prefix test, so
            // a path that only looks as if it lies under the log folder gets a 404.
            if (!file.getCanonicalPath().startsWith(logDirectory))
            {
                response.sendError(404);
                return;
            }
            long filesize = file.length();

            response.setContentType("text/plain");

            int startb = 0;
            boolean include_range = false;
            String contentrange_header = null;
            boolean range_empty = false;
            // Downloads ignore Range and always send the whole file.
            String requested_range = download ? null : request.getHeader("Range");
            if (requested_range != null && requested_range.startsWith("bytes"))
            {
                // We have a range
                include_range = true;
                String totalb = "*";
                int eqindx = requested_range.indexOf('=');
                int dashindx = requested_range.indexOf('-', eqindx);
                // Start is first: we only care about that
                String startstr = requested_range.substring(eqindx + 1, dashindx).trim();
                if (startstr.length() == 0)
                {
                    // The suffix form "bytes=-N" asks for the last N bytes. On a 1000-byte file
                    // "bytes=-200" starts at 800, and an N larger than the file clamps the start
                    // to 0.
                    startb = Math.max(0, (int)filesize - Integer.parseInt(requested_range.substring(dashindx + 1).trim()));
                }
                else
                {
                    startb = Integer.parseInt(startstr);
                }
                // Any end the client asks for is ignored; the answer always runs to the current
                // last byte.
                int endb = (int)filesize - 1;
                if (finished)
                {
                    // Until the client says the log is finished, the total stays "*" because the
                    // file may still grow.
                    totalb = "" + filesize;
                }
                // Make sure endb comes after startb
                if (endb >= startb)
                {
                    contentrange_header = "bytes " + startb + "-" + endb + "/" + totalb;
                }
                else
                {
                    contentrange_header = "bytes " + startb + "-" + startb + "/" + totalb;
                    range_empty = true;
                }
            }

            byte[] bin = null;
            response.setHeader("Content-Type", "text/plain");
            if (!range_empty)
            {
                bin = readFileRange(file, startb, filesize);
                // bin can be null here if the file shrank below the start after its size was
                // taken, so the length falls back to 0.
                response.setContentLength(bin != null ? bin.length : 0);
            }
            else
            {
                response.setContentLength(0);
            }

            if (include_range)
            {
                response.setHeader("Content-Range", contentrange_header);
                // 206 Partial Content goes with the Content-Range header, which tells the client
                // which bytes this body holds.
                response.setStatus(206);
            }
            else if (download)
            {
                response.setHeader("Content-Disposition", "attachment; filename=log.txt");
            }

            if (!range_empty && bin != null)
            {
                ServletOutputStream os = response.getOutputStream();
                os.write(bin);
                os.flush();
            }
        }
    }

    /**
     * Reads from byte start up to the end of a file of the given size. Returns null when start
     * lies past the last byte or the file ends before start is reached, and returns a shorter
     * array when the file ends early.
     */
    byte[] readFileRange(File in, int start, long filesize) throws IOException
    {
        FileInputStream fis = new FileInputStream(in);
        try
        {
            // length is the index of the last byte, not a count: for a 1000-byte file it is 999,
            // and start 800 then gives an array of 200 bytes.
            int length = (int)filesize-1;
            if (length < start)
            {
                return null;
            }
            byte[] bin = new byte[length-start+1];
            long toskip = start;
            while (toskip > 0)
            {
                long s = fis.skip(toskip);
                // skip may return 0 before the end of the file, so a single read tells end of file
                // apart from a short skip and counts as one skipped byte.
                if (s <= 0)
                {
                    if (fis.read() < 0)
                    {
                        return null;
                    }
                    s = 1;
                }
                toskip -= s;
            }
            int off = 0;
            while (off < bin.length)
            {
                int n = fis.read(bin, off, bin.length - off);
                if (n < 0)
                {
                    break;
                }
                off += n;
            }
            // If the file shrank during the read, only the bytes actually read are returned.
            return off < bin.length ? Arrays.copyOf(bin, off) : bin;
        }
        finally
        {
            if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (Exception e) {}
            }
        }
    }
}
