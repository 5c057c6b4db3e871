/*
 * Parses one multipart control POST at construction and chooses the processor that will write the
 * reply from the accepted type. The constructor runs a MultipartParser over the request body. It
 * then calls getAcceptHeader, which prefers the accept type found in the parsed data, to pick a
 * multipart, HTML or XML processor. Handlers later read the module name, form data and processor
 * through the getters, and the caller calls release so the parser can free what it holds. If
 * anything in construction throws, the request is marked not persistent and the processor stays
 * null.
 */
package ji.server.control;

import java.io.IOException;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.http.HttpInfo;
import ji.logging.jiLogger;
import ji.net.RequestException;
import ji.net.multipart.ControlMessage;
import ji.net.multipart.HtmlMultipartProcessor;
import ji.net.multipart.HttpInfoFactory;
import ji.net.multipart.MultipartParser;
import ji.net.multipart.MultipartData;
import ji.net.multipart.MultipartProcessor;
import ji.net.multipart.ResponseWriter;
import ji.net.multipart.UploadHandler;
import ji.net.multipart.XmlMultipartProcessor;
import ji.res.MessageLookup;
import ji.streamer.client.BaseRequestContext;

import startji.logging.jiLogManager;

/**
 * represents a single incoming multipart POST request for the control servlet.
 */
public class MultipartControlRequest extends BaseRequestContext
{
    /**
     * Created in the constructor and used by most getters. It stays null if an exception occurs
     * before it is created.
     */
    private MultipartParser multipartParser;
    /**
     * Stays null when no accept type matches or construction fails; getControlMessage and
     * getResponseWriter then wrap null.
     */
    private MultipartProcessor multipartProcessor;

    public MultipartControlRequest(String logSource,
                                   HttpServletRequest request,
                                   HttpServletResponse response,
                                   jiLogger logger,
                                   boolean traceRequest,
                                   UploadHandler uploadHandler)
        throws RequestException
    {
        super(null,
              request,
              response,
              logger);
        // The log source is stored through setEncoding, and getEncoding hands it back as the log
        // source in the catch below.
        setEncoding(logSource);

        HttpInfo httpInfo =
            HttpInfoFactory.create(request);
        try
        {
            ServletInputStream inputStream = request.getInputStream();
            this.multipartParser =
                new MultipartParser(logSource,
                                    uploadHandler,
                                    logger);
            this.multipartParser.setHttpInfo(httpInfo);
            this.multipartParser.setTraceRequest(traceRequest);
            // Parsing finishes before the accept type is read, because getAcceptHeader asks the
            // parser first.
            this.multipartParser.parse(inputStream);

            // Checks run in this order: exact multipart/form-data, then html or anything
            // containing text/html, then xml or anything containing text/xml. For example,
            // "text/html, text/xml" picks the HTML processor. Any other value leaves the processor
            // null.
            String accept = getAcceptHeader();
            if ("multipart/form-data".equals(accept))
            {
                this.multipartProcessor =
                    new MultipartProcessor(logSource,
                                           uploadHandler,
                                           logger,
                                           response);
            }
            else if ("html".equals(accept)
                || ((accept != null) && (accept.indexOf("text/html") != -1)))
            {
                // case for HTML client
                this.multipartProcessor =
                    new HtmlMultipartProcessor(logSource,
                                               logger,
                                               request,
                                               response);
                // The HTML processor also receives the clienttype form field and the alternate
                // module name from the parsed data.
                String clientType =
                    this.multipartParser.getFormParameters().getValue("clienttype");
                this.multipartProcessor.setAlternateModuleName(this.multipartParser.getAlternateModuleName());
                this.multipartProcessor.setClientType(clientType);
            }
            else if ("xml".equals(accept)
                || ((accept != null) && (accept.indexOf("text/xml") != -1)))
            {
                // case for XML client.
                this.multipartProcessor =
                    new XmlMultipartProcessor(logSource,
                                              logger,
                                              response);
            }

        }
        catch (Exception conversionExc)
        {
            // A failed construction marks the request not persistent; the exception is logged, not
            // thrown.
            this.persistent = false;
            jiLogManager.handleException(getEncoding(),
                                         conversionExc);
        }

    }

    /**
     * the accept type from the multipart request if given, otherwise the
     * one of the base class.
     */
    @Override
    public String getAcceptHeader()
    {
        String accept = null;
        try
        {
            accept = this.multipartParser.getAcceptType();
        }
        catch (IOException ioEx)
        {
            // falls back to the base class value
        }
        return accept == null ? super.getAcceptHeader() : accept;
    }

    /**
     * name of the module to serve this request.
     * @return module name
     */
    public String getModuleName() throws IOException
    {
        // Read from the parsed request; the platform service uses it to choose the module that
        // serves this request.
        return this.multipartParser.getModuleName();
    }

    /**
     * alternate module name given with the request.
     * @return module name
     */
    public String getAlternateModuleName() throws IOException
    {
        return this.multipartParser.getAlternateModuleName();
    }

    public Object getPayload()
    {
        return null;
    }

    @Override
    protected boolean isDocumentRequired()
    {
        return false;
    }

    public MultipartParser getMultipartParser()
    {
        return this.multipartParser;
    }

    public MultipartProcessor getMultipartProcessor()
    {
        return this.multipartProcessor;
    }

    public MultipartData getMultipartData()
    {
        return this.multipartParser.getData();
    }

    /** A reply written through this request's processor. */
    public ControlMessage getControlMessage()
    {
        // Each call builds a new wrapper around the same processor.
        return new ControlMessage(this.multipartProcessor);
    }

    public ResponseWriter getResponseWriter()
    {
        return new ResponseWriter(this.multipartProcessor);
    }

    /**
     * Messages from the last setErrorStatus or sendErrorResponse call; null until one of them
     * runs.
     */
    private String[] errorContext;

    /** The reply status and the texts that explain it; the texts are the context of its errors. */
    public void setErrorStatus(int status, String[] messages)
    {
        setStatusCode(status);
        this.errorContext = messages;
        // The status is copied to the HTTP response too, when there is one.
        if (this.response != null)
        {
            this.response.setStatus(status);
        }
    }

    public Object getErrorContext()
    {
        return this.errorContext;
    }

    /**
     * Records the status and messages, then sends an HTTP error whose text holds the messages one
     * per line. A null array gives an empty text.
     */
    public void sendErrorResponse(int status, String[] messages) throws IOException
    {
        setErrorStatus(status, messages);
        StringBuffer text = new StringBuffer();
        for (int i = 0; messages != null && i < messages.length; i++)
        {
            appendLine(text, messages[i]);
        }
        this.response.sendError(status, text.toString());
    }

    /** The language of the client: its "language" field, else the request locale. */
    public String getLanguage()
    {
        // With no parser, the language comes straight from the request locale.
        String lang = this.multipartParser == null ? null : this.multipartParser.getFormParameters().getValue("language");
        return lang != null ? lang : this.request.getLocale().getLanguage();
    }

    public String getMessage(int id, String[] args)
    {
        return MessageLookup.getMessage(id, args, getLanguage(), getEncoding());
    }

    /**
     * Called from the dispatcher's finally block. It does nothing when construction never created
     * a parser.
     */
    public void release()
    {
        if (this.multipartParser != null)
        {
            this.multipartParser.release();
        }
    }
}
