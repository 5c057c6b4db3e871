/*
 * Interprets a control request about a scheduled redaction burn and makes that burn available to
 * later processing. resolveRequestType first lets the base class decide. Only when the base class
 * leaves the type at -100 does it look further: a redactionId parameter loads an existing burn
 * through the servlet's server, and a POST body is wrapped in a scheduledredaction element and
 * read into a newly created burn. The burn is cached in scheduledBurn, so findScheduledBurn,
 * isInputRequired, setDocumentParameters and setBurnSpecValue all act on the same object once it
 * is loaded. Failures are logged, set the type to -1 and add their message to the returned text.
 */
package ji.server.control;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ji.net.RequestException;
import ji.parser.xml.tag.jiDocumentParameterNode;
import ji.persistence.XmlPersistenceHandler;
import ji.res.LicenseChecker;
import ji.res.MessageLookup;
import ji.server.burner.BurnException;
import ji.server.burner.jiScheduledBurn;
import ji.server.response.MultipartResponse;
import ji.streamer.client.BaseRequestContext;
import app.streamer.servlet.BaseServlet;
import view.util.NameValuePair;

import startji.logging.jiLogManager;

public class ControlRedactionRequest
    extends BaseRequestContext
{
    /**
     * Set by resolveRequestType when the logger given to the constructor is a
     * ViewOneControlServlet. loadScheduledBurn and the POST path reach the server through it, so
     * both rely on resolveRequestType having run.
     */
    ViewOneControlServlet servlet;
    /**
     * The burn this request works on. It stays null until loadScheduledBurn finds it or a POST
     * body creates it.
     */
    private jiScheduledBurn scheduledBurn;
    /**
     * The POST body wrapped in a single scheduledredaction root element; it is kept after being
     * parsed into the burn.
     */
    private String scheduledRedactionXml;
    /**
     * True when a redactionId is given, or when op matches redact and the license check passes;
     * false otherwise.
     */
    private boolean redactionRequested;

    /**
     * Rights passed to LicenseChecker.check before an op=redact request counts as a redaction
     * request.
     */
    private static final int[] requiredRights =
        {
            4,
            0,
            4
        };

    /**
     * No document is passed to the base class. The servlet argument serves as the logger and, in
     * resolveRequestType, as the control servlet.
     */
    public ControlRedactionRequest(HttpServletRequest request,
                                   HttpServletResponse response,
                                   BaseServlet logger) throws RequestException
    {
        super(null,
              request,
              response,
              logger);
    }

    @Override
    protected String resolveRequestType() throws RequestException
    {
        // Only a control servlet can supply the server that owns scheduled burns. Any other logger
        // gets a fixed error text, and the request type is left unset.
        if (super.logger instanceof ViewOneControlServlet)
        {
            this.servlet = (ViewOneControlServlet)super.logger;

            // the base result stands unless the request type is still undecided
            String baseQuestion = super.resolveRequestType();
            if (this.requestType != -100)
            {
                return baseQuestion;
            }

            // Starts the collected text from the base result. Error messages are appended line by
            // line and the whole text is returned.
            StringBuffer buf = appendLine((StringBuffer) null,
                                          baseQuestion);

            // An existing burn is named by redactionId. A ready burn gets type 211, and a burn
            // still in progress gets message 1422 with its id and type -1. A burn that is neither
            // leaves the type at -100.
            if (super.parameters.containsKey("redactionId"))
            {
                try
                {
                    // Set before loading, so the request counts as a redaction request even when
                    // loading the burn fails.
                    this.redactionRequested = true;
                    loadScheduledBurn();
                    if (this.scheduledBurn.isReadyForRedaction())
                    {
                        this.requestType = 211;
                    }
                    else if (this.scheduledBurn.isInProgress())
                    {
                        buf = appendLine(buf,
                                         MessageLookup.getMessage(1422,
                                                                  getEncoding(),
                                                                  this.scheduledBurn.getId()));
                        this.requestType = -1;
                    }
                }
                catch (BurnException redactEx)
                {
                    jiLogManager.handleException(getEncoding(),
                                                 redactEx);
                    this.requestType = -1;
                    buf = appendLine(buf,
                                     redactEx.getMessage());
                }
            }
            else
            {
                // Without redactionId, redaction is requested only if op matches redact. Because
                // of the short-circuit &&, the license is checked only when op matches.
                if (super.parameters.containsKey("op"))
                {

                    this.redactionRequested =
                        super.parameters.matches("op",
                                                 "redact",
                                                 false)
                            && LicenseChecker.check(getEncoding(),
                                                    requiredRights,
                                                    getClientVersion());
                }
                else
                {
                    this.redactionRequested = false;
                }

                // A POST body describes a new burn. It is wrapped in one root element, turned into
                // bytes and read into the persistent root of a freshly created burn.
                if ("POST".equalsIgnoreCase(request.getMethod()))
                {
                    try
                    {
                        this.scheduledRedactionXml =
                            "<scheduledredaction>"
                                + readBody(request,
                                           isGzipEncoded(request)).toString()
                                + "</scheduledredaction>";

                        InputStream input =
                            new ByteArrayInputStream(this.scheduledRedactionXml.getBytes());

                        // The new burn comes from the control servlet's server, and the XML is
                        // read into it before the type is set to 200.
                        this.scheduledBurn =
                            this.servlet.getServer().createScheduledBurn(false);

                        XmlPersistenceHandler handler =
                            new XmlPersistenceHandler(null);
                        handler.read(this.scheduledBurn.getPersistentRoot(),
                                     input);
                        input.close();

                        this.requestType = 200;
                        // getEncoding is passed as the log source to jiLogManager, so switching it
                        // to the burn id makes later log entries name this burn.
                        setEncoding(this.scheduledBurn.getId());

                    }
                    catch (Exception ex)
                    {
                        // Any failure while reading or parsing the body is logged and turns the
                        // request into type -1, with the exception message added to the text.
                        jiLogManager.handleException(getEncoding(),
                                                     ex);
                        this.requestType = -1;
                        buf = appendLine(buf,
                                         ex.getMessage());
                    }

                }

            }
            return buf == null ? null : buf.toString();
        }
        else
        {
            return "Invalid use of control burner request";
        }
    }

    /**
     * No payload object is carried; the burn is reached through loadScheduledBurn instead.
     */
    public Object getPayload()
    {
        return null;
    }

    @Override
    protected boolean isDocumentRequired()
    {
        return false;
    }

    /**
     * Same lookup as loadScheduledBurn, but a BurnException is logged and null is returned. The
     * status and message helpers below rely on this.
     */
    public jiScheduledBurn findScheduledBurn()
    {
        try
        {
            return this.loadScheduledBurn();
        }
        catch (BurnException loadExc)
        {
            jiLogManager.handleException(getEncoding(),
                                         loadExc);
            return null;
        }
    }

    /**
     * Looks the burn up at most once; after the first successful lookup the cached burn is
     * returned. With no redactionId and nothing cached, the result is null.
     */
    public jiScheduledBurn loadScheduledBurn()
        throws BurnException
    {
        if (this.scheduledBurn == null)
        {
            if (super.parameters.containsKey("redactionId"))
            {
                this.scheduledBurn =
                    this.servlet.getServer().getScheduledBurn(super.parameters.getString("redactionId"));
                // Later log entries use the burn id as their source.
                setEncoding(this.scheduledBurn.getId());
            }
        }
        return this.scheduledBurn;
    }

    /**
     * Appends the "galranixRequestId" attribute with exactly one slash, so "doc" and "doc/" both
     * become "doc/<requestId>". Without the attribute the id is returned unchanged.
     */
    public String validateDocumentId(String documentId)
    {
        String rslt = documentId;
        // doPost in ViewOnePlatformService sets this attribute to the servlet name, a slash and
        // the request's hash code.
        Object requestId = request.getAttribute("galranixRequestId");
        if (requestId != null)
        {
            if (rslt.endsWith("/"))
            {
                rslt = rslt + requestId;
            }
            else
            {
                rslt = rslt + "/" + requestId;
            }
        }
        return rslt;
    }

    /**
     * Adds each given parameter to the burn spec's documentParameter node, which getNode with true
     * supplies. A name already present keeps its old value, and for a name repeated within params
     * the first value wins. A burn must already be loaded or created.
     */
    public void setDocumentParameters(NameValuePair[] params)
        throws Exception
    {
        // only parameters not yet present are added
        jiDocumentParameterNode node =
            (jiDocumentParameterNode)this.scheduledBurn.getBurnSpec()
                             .getNode("documentParameter",
                                      true);
        for (int i = 0; i < params.length; i++)
        {
            if (!node.hasParameter(params[i].getName()))
            {
                node.addParameter(params[i].getName(),
                                  params[i].getValue());
            }
        }

    }

    /**
     * Writes one named value into the burn spec of the loaded or created burn.
     */
    public void setBurnSpecValue(String name,
                                 String value) throws Exception
    {
        this.scheduledBurn.getBurnSpec().setValue(name,
                                                  value);
    }

    public boolean isRedactionAvailable()
    {
        // Redaction is offered only while the writer is open and the burn needs no further
        // input.
        return this.getResponseWriter().isOpen() && !isInputRequired();
    }

    /**
     * Message arguments from setErrorMessage. When they are non-null, formatDefaultOutput uses
     * them in place of the burn id.
     */
    private int[] errorArgs;

    /** The status to report instead of the burn's, with the messages that explain it. */
    public void setErrorMessage(int messageId, int[] args)
    {
        setStatusCode(messageId);
        this.errorArgs = args;
    }

    /** A client that takes a multipart reply can be led through a conversation. */
    public boolean isInteractive()
    {
        return getResponseWriter() instanceof MultipartResponse;
    }

    public String formatMessage(int messageId, Object arg)
    {
        // A single argument becomes a one-element array; a null argument passes null rather than
        // an array holding null.
        return MessageLookup.getMessage(messageId, getEncoding(), arg == null ? null : new Object[] { arg });
    }

    /** The message of the status code, with the error's messages or else the burn id. */
    public String formatDefaultOutput()
    {
        if (this.errorArgs != null)
        {
            // Error arguments take priority over the burn id; the lookup language comes from the
            // request locale.
            return MessageLookup.getMessage(getStatusCode(), this.errorArgs, getLanguage(), getEncoding());
        }
        // When no burn is known, the message is formatted with no argument.
        jiScheduledBurn sb = findScheduledBurn();
        return formatMessage(getStatusCode(), sb == null ? null : sb.getId());
    }

    private String getLanguage()
    {
        return this.request.getLocale().getLanguage();
    }

    public boolean isRedactionRequested()
    {
        return redactionRequested;
    }

    /**
     * False when no burn can be found or loading it fails, so isRedactionAvailable then depends on
     * the writer alone.
     */
    public boolean isInputRequired()
    {
        boolean required = false;
        jiScheduledBurn schedBurn = this.findScheduledBurn();
        if (schedBurn != null)
        {
            required = schedBurn.isInputRequired();
        }
        return required;
    }
}
