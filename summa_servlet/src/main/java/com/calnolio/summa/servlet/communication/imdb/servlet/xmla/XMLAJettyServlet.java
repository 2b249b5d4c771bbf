/*
 * Serves XMLA over HTTP: it turns a SOAP body into exactly one Discover or Execute request,
 * authenticates it, runs it through a matching service and wraps the result or any failure in a
 * SOAP response. createAccessRequest builds the request from the raw body and the Authorization,
 * Cookie, SOAPAction and transport-caps headers. createCredentials and authenticate then take
 * either the session path, when a session cookie is present, or the password path, which needs a
 * "database" URL parameter and an Authorization header and may open a new XMLA session on a
 * BeginSession header. executeRequest binds any known session to the current thread around the
 * inherited processing, and doExecuteRequest picks the model key and user before delegating. The
 * parsed URL parameters are instance state shared by concurrent requests and are guarded by
 * synchronizing on the servlet.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla;

import com.calnolio.base.io.bytes.RByteTunnel;
import com.calnolio.http_server.HttpRequest;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.locale.spi.UITranslationService;
import com.calnolio.lisa.olap.xmla.XMLAConstants;
import com.calnolio.lisa.olap.xmla.XMLADiscoverRequest;
import com.calnolio.lisa.olap.xmla.XMLAExecuteRequest;
import com.calnolio.lisa.olap.xmla.XMLARequest;
import com.calnolio.lisa.olap.xmla.XMLAResponse;
import com.calnolio.lisa.web.shared.Credentials;
import com.calnolio.lisa.web.shared.DatabaseCredentials;
import com.calnolio.lisa.web.shared.HTTPExecutionContext;
import com.calnolio.lisa.web.shared.HTTPKerberosSupport;
import com.calnolio.lisa.web.shared.HTTPResponse;
import com.calnolio.lisa.web.shared.LNAuthenticateException;
import com.calnolio.lisa.web.shared.SessionCredentials;
import com.calnolio.lisa.web.shared.SessionHandlingType;
import com.calnolio.lisa.web.soap.SOAPBody;
import com.calnolio.lisa.web.soap.SOAPBodyElement;
import com.calnolio.lisa.web.soap.SOAPException;
import com.calnolio.lisa.web.soap.SOAPHeader;
import com.calnolio.lisa.web.soap.SOAPHeaderElement;
import com.calnolio.lisa.web.soap.SOAPRequest;
import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.LNXMLAFatalException;
import com.calnolio.lisa.web.xmla.LNXMLAInfoException;
import com.calnolio.sarah.server.log.SarahLogger;
import com.calnolio.sarah.server.session.DatabaseUserSession;
import com.calnolio.sarah.server.session.Session;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.sarah.server.session.XMLASession;
import com.calnolio.sarah.servlet.web.AbstractAuthenticationJettyServlet;
import com.calnolio.sarah.servlet.web.CredentialUtil;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.XMLADiscoverService;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.XMLAExecuteService;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.XMLAService;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.XMLADiscoverRequestController;
import com.calnolio.user.server.DatabaseAccessType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.StringTokenizer;

import ln.base_data.exception.LNException;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.base_data.text.TextBlock;
import ln.base_lang.ErrorCodeOwner;
import ln.base_log.Logger;
import ln.base_util.StringUtil;
import ln.imdb.DatabaseAccessException;
import ln.imdb.DatabaseException;
import ln.imdb.TimeoutException;
import ln.imdb.string.ModelKey;
import ln.imdb.string.WrongCharacterException;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A JettyServlet that executes XMLA Requests
 */
public final class XMLAJettyServlet extends AbstractAuthenticationJettyServlet<XMLARequest> {

    /**
     * Names the URL parameter that carries the model key. It is also the only required parameter
     * and appears in the pattern shown to clients when the URL is invalid.
     */
    private static final String databaseKey = "database";
    private static final String[] requiredParameters = { XMLAJettyServlet.databaseKey };
    private static final String urlPatternString = "http://server:port/xmla/" + XMLAJettyServlet.databaseKey + "=databasename";
    private static final String olapClientName = "OLAPClient";
    private static final String beginSessionName = "BeginSession";
    /**
     * Replaced by a fresh map on each parse rather than mutated. It is read and written only under
     * the lock taken in createCredentials, because every request shares this servlet instance.
     */
    private Map<String, String> urlParameters = new HashMap<>();
    /**
     * One controller is shared by every Discover and Execute service that selectService creates,
     * so anything it holds lives as long as the servlet.
     */
    private final XMLADiscoverRequestController discoverController = new XMLADiscoverRequestController();

    @Override
    protected HTTPResponse executeRequest(XMLARequest request, HTTPExecutionContext context) {
        // An id that matches no known session leaves session null, so the request then runs
        // without a thread binding.
        String sessionID = request.getSessionID();
        Session session = null;
        if (sessionID != null) {
            session = SessionManager.instance().getSession(sessionID);
        }

        if (session != null) {
            // Registration happens before the inherited processing, and the finally block undoes
            // it, so a thread never keeps a session after an exception.
            SessionManager.instance().registerCurrentThread(session);
        }

        try {
            return super.executeRequest(request, context);
        } finally {
            if (session != null) {
                SessionManager.unregisterCurrentThreadIfPossible(session);
            }
        }
    }

    @Override
    public void authenticate(XMLARequest request, HTTPExecutionContext context) throws LNAuthenticateException {
        String sessionID = request.getSessionID();
        // With a cookie session id, no password check is made: validateSession alone decides, and
        // it receives whatever getSession returned for that id, possibly null.
        if (!StringUtil.isEmpty(sessionID)) {
            Session session = SessionManager.instance().getSession(sessionID);
            validateSession(getDatabaseAccessType(request), context, session);
        } else {
            super.authenticate(request, context);
            // If the inherited authentication produced no credentials, it is reported as a wrong
            // user or password.
            if (context.getCredentials() == null) {
                throw new LNAuthenticateException(LNAuthenticateException.ErrorType.INVALID_USER_OR_PASSWORD);
            }
            SOAPHeaderElement[] soapHeaderELements = request.getSOAPHeaderELements();
            if (soapHeaderELements != null) {
                for (SOAPHeaderElement element : soapHeaderELements) {
                    // Only the first BeginSession header element opens a session, because break
                    // ends the loop. Storing the new id on the request makes doExecuteRequest take
                    // the session path and echo the id to the client.
                    if (element.getXMLElement().getName().equals(beginSessionName)) {
                        try {
                            Session newSession = XMLASession.create(AbstractAuthenticationJettyServlet::getSessionUser,
                                    (DatabaseCredentials)context.getCredentials(), olapClientName, context.getSecurityManager());
                            request.setSessionID(newSession.getSessionID());
                        } catch (DatabaseException e) {
                            Logger.fatal(e);
                            throw new LNAuthenticateException(LNException.getMessageDataFrom(e), e.getErrorCode());
                        } catch (DatabaseAccessException e) {
                            Logger.fatal(e);
                            // The error code of the wrapped target is passed on when it has one;
                            // otherwise the failure becomes a generic technical error.
                            if (e.getTargetException() instanceof ErrorCodeOwner) {
                                throw new LNAuthenticateException(
                                        LNException.getMessageDataFrom(e),
                                        ((ErrorCodeOwner) e.getTargetException()).getErrorCode());
                            }
                            throw LNAuthenticateException.createTechnicalError(LNException.getMessageDataFrom(e));
                        } catch (TimeoutException e) {
                            // A timeout is logged as information, not as fatal, but authentication
                            // still fails with a technical error.
                            SarahLogger.infoTimeout(e);
                            throw LNAuthenticateException.createTechnicalError(e.getMessageData());
                        }
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected DatabaseAccessType getDatabaseAccessType(XMLARequest request) {
        return DatabaseAccessType.LOGIN_ALTERNATIVE_CLIENT;
    }

    @Override
    protected XMLARequest createAccessRequest(@NotNull HttpRequest request, @NotNull HTTPExecutionContext context) throws LNAuthenticateException, IOException {
        // The NTLM check runs before the body is read, so such attempts fail without any parsing.
        rejectNtlmNegotiation(request);
        byte[] rawRequest;
        try (RByteTunnel content = request.content()) {
            // The whole body is read into memory once and kept so that it can be logged if XMLA
            // processing fails fatally.
            rawRequest = content.readRemaining();
        }

        try {
            SOAPRequest soapRequest = new SOAPRequest(rawRequest);
            SOAPBody soapBody = soapRequest.getSoapBody();
            String soapAction = request.header().firstValue("SOAPAction").orElse(null);

            if (soapAction == null) {
                throw new SOAPException("No SOAP Action available!");
            }

            // SOAPAction values are often quoted. For example,
            // "\"urn:schemas-microsoft-com:xml-analysis:Execute\"" becomes the bare URN that the
            // switch matches.
            String actionName = soapAction.replaceAll("\"", "");
            SOAPBodyElement[] requests;
            switch (actionName) {
                case "urn:schemas-microsoft-com:xml-analysis:Discover" -> requests = soapBody.getSOAPBodyElements(XMLADiscoverRequest.class);
                case "urn:schemas-microsoft-com:xml-analysis:Execute" -> requests = soapBody.getSOAPBodyElements(XMLAExecuteRequest.class);
                // Any other action is answered with an XMLA info exception that carries the given
                // code. It is then converted to a technical authentication error below.
                default -> throw new LNXMLAInfoException("unsupported operation: '" + actionName + "'!",
                        (byte) 4, "0xE0000009");
            }

            // Exactly one body element is accepted. Zero or several fall through to the
            // illegal-state error at the end of the method.
            if (requests.length == 1) {
                XMLARequest rq = (XMLARequest)requests[0];
                rq.setKerberosSupport(
                        HTTPKerberosSupport.createByHTTPHeader(request.header().firstValue("X-Transport-Caps-Negotiation-Flags")
                                .orElse(null)));
                SOAPHeader soapHeader = soapRequest.getSoapHeader();
                if (soapHeader != null) {
                    rq.setSOAPHeaderElements(soapHeader.getSOAPHeaderElements(SOAPHeaderElement.class));
                }
                rq.setAuthorization(request.header().firstValue("Authorization").orElse(null));
                // A session cookie, when present, later makes authenticate and createCredentials
                // skip the password path.
                rq.setSessionID(SessionCredentials.getSessionIDFromCookie(request.header().firstValue("Cookie").orElse(null)));
                // The path info is stored as the URL. parseUrlParameters later reads the key=value
                // pairs after its first slash.
                rq.setURL(request.pathInfo());
                return rq;
            }

        } catch (LNXMLAFatalException e) {
            // For fatal XMLA errors, the complete raw request is decoded as UTF-8 and logged next
            // to the exception.
            String message = "Unable to process the following SOAP request:\n" + new String(rawRequest, StandardCharsets.UTF_8);
            Logger.fatal(TextBlock.TYPE.decode(message), e);
            throw LNAuthenticateException.createTechnicalError(LNException.getMessageDataFrom(e));
        } catch (SOAPException | LNXMLAException e) {
            Logger.fatal(e);
            throw LNAuthenticateException.createTechnicalError(LNException.getMessageDataFrom(e));
        }

        throw LNAuthenticateException.createTechnicalError(Text.valueOf("illegal state!"));
    }

    @Override
    protected Credentials createCredentials(XMLARequest request, HTTPExecutionContext context) throws LNAuthenticateException {
        final String modelKeyName;
        // The lock covers the parse, the check and the read of the shared map together. The model
        // key is copied into a local, so other requests may replace the map once the block ends.
        synchronized (this) {
            parseUrlParameters(request.getURL());
            if (!hasRequiredParameters()) {
                throw LNAuthenticateException.createInvalidURL(getURLPatternString(), null);
            }
            modelKeyName = urlParameters.get(databaseKey);
        }

        // The database parameter is still required on the session path. There, however, the
        // credentials come from the session string, and the parsed model key is not used.
        if (!StringUtil.isEmpty(request.getSessionID())) {
            return CredentialUtil.generateFromSessionString(request.getSessionID());
        }

        if (request.getAuthorization() == null) {
            throw new LNAuthenticateException(LNAuthenticateException.ErrorType.USER_NAME_MISSING);
        }

        try {
            // The model key is stored on the request because doExecuteRequest reads it when there
            // is no session.
            request.setModelKey(modelKeyName);
            return CredentialUtil.generateFromAuthorizationString(request.getAuthorization(), new ModelKey(modelKeyName),
                    SessionHandlingType.ABORT);
        } catch (WrongCharacterException e) {
            throw LNAuthenticateException.createWrongCharacter(e);
        }
    }

    @Override
    protected HTTPResponse createAuthenticationExceptionResponse(@Nullable XMLARequest request, LNAuthenticateException e) {
        // The request's translation service is used when a request exists. If parsing failed
        // before one was built, the global service is used instead.
        UITranslationService translationService = null;
        if (request != null) {
            translationService = request.getUITranslationService();
        } else {
            translationService = UILocaleManager.getTranslationService();
        }
        XMLAErrorResponse response = XMLAErrorResponse.createAuthenticateErrorResponse(e, translationService);

        String sessionID = null;
        if (request != null) {
            sessionID = request.getSessionID();
        }
        // The session id is echoed even on failure, so the client can keep using the session it
        // sent.
        if (sessionID != null) {
            SOAPHeader header = new SOAPHeader();
            LNElement sessionElement = new LNElement("Session", XMLAConstants.XMLA_NAMESPACE);
            sessionElement.setAttribute("SessionId", sessionID);
            header.addElement(new SOAPHeaderElement(sessionElement));
            response.setSoapHeader(header);
        }
        return response.createHttpResponse();
    }

    public String[] getRequiredParameters() {
        return requiredParameters;
    }

    public String getURLPatternString() {
        return urlPatternString;
    }

    @Override
    protected HTTPResponse doExecuteRequest(XMLARequest xmlaRequest, HTTPExecutionContext context) {
        try {
            SOAPHeader resultHeader = new SOAPHeader();
            ModelKey key;
            Name user;
            // On the session path, the model key and user come from the stored session rather than
            // from the URL or credentials, and the id is echoed in the response header.
            if (xmlaRequest.getSessionID() != null) {
                LNElement sessionElement = new LNElement("Session", XMLAConstants.XMLA_NAMESPACE);
                sessionElement.setAttribute("SessionId", xmlaRequest.getSessionID());
                resultHeader.addElement(new SOAPHeaderElement(sessionElement));

                Session session = SessionManager.instance().getSession(xmlaRequest.getSessionID());
                if (session instanceof DatabaseUserSession) {
                    DatabaseUserSession databaseUserSession = (DatabaseUserSession) session;
                    key = databaseUserSession.getModelKey();
                    user = databaseUserSession.getSessionUser().getUserName();
                } else {
                    // A session id that resolves to no DatabaseUserSession, including an unknown
                    // id, is answered with a fatal XMLA error response.
                    throw new LNXMLAFatalException(
                            "Session type not suitable for xmla! Must be of type DatabaseUserSession.",
                            (byte) 3, "0xE000000C");
                }
            } else {
                key = new ModelKey(xmlaRequest.getModelKey());
                user = context.getCredentials().getUserName();
            }
            XMLAResponse response = executeWithService(key, user, xmlaRequest, context);

            // The header has children only on the session path, so sessionless responses carry no
            // SOAP header.
            if (!resultHeader.getXMLELement().getChildren().isEmpty()) {
                response.setSoapHeader(resultHeader);
            }

            // EndSession removes the session only when it is an XMLA session; other session types
            // stay registered.
            if (xmlaRequest.isEndSession()) {
                if (SessionManager.instance().getSession(xmlaRequest.getSessionID()) instanceof XMLASession) {
                    SessionManager.instance().removeSession(xmlaRequest.getSessionID());
                }
            }

            return response.createHttpResponse();

        } catch (SOAPException e) {
            Logger.fatal(e);
            return XMLAErrorResponse.createInternalErrorResponse(null, e.getMessage()).createHttpResponse();
        } catch (LNXMLAException e) {
            e.logException();
            return XMLAErrorResponse.createErrorResponse(xmlaRequest, e).createHttpResponse();
        } catch (DatabaseException | WrongCharacterException e) {
            Logger.fatal(e);
            return XMLAErrorResponse.createInternalErrorResponse(xmlaRequest, e.getMessage()).createHttpResponse();
        } catch (Error error) {
            Logger.fatal(error);
            // An Error is wrapped as a fatal XMLA exception so that it is rendered like any other
            // XMLA fault.
            return XMLAErrorResponse.createErrorResponse(xmlaRequest, new LNXMLAFatalException(error, (byte) 3))
                    .createHttpResponse();
        }
    }

    private XMLAResponse executeWithService(ModelKey key, Name user, XMLARequest xmlaRequest, HTTPExecutionContext context)
            throws LNXMLAException, DatabaseException {
        XMLAService service = selectService(xmlaRequest);
        return service.executeRequest(key, user, xmlaRequest, context);
    }

    private XMLAService selectService(XMLARequest request) {
        if (request instanceof XMLADiscoverRequest) {
            // A new service is built for each request, while the discover controller is shared.
            return new XMLADiscoverService(discoverController);
        }
        if (request instanceof XMLAExecuteRequest) {
            return new XMLAExecuteService(discoverController);
        }
        // createAccessRequest only builds Discover or Execute requests, so this is reached only if
        // some other XMLARequest type arrives here.
        throw new IllegalStateException("snh: unknown xmla-request");
    }

    private void parseUrlParameters(@Nullable String url) {
        Map<String, String> map = new HashMap<>();
        if (url != null) {
            // Everything after the first slash is split on '&'. For example, "/database=Sales&x=1"
            // yields database=Sales and x=1. Without a slash, indexOf gives -1 and the whole
            // string is parsed. Tokens without '=' are dropped, a repeated key keeps its last
            // value, and a null URL leaves the map empty, so the required-parameter check fails.
            String urlParameter = url.substring(url.indexOf('/') + 1);
            StringTokenizer tokenizer = new StringTokenizer(urlParameter, "&");
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                int i = token.indexOf('=');
                if (i != -1) {
                    map.put(token.substring(0, i), token.substring(i + 1));
                }
            }
        }
        urlParameters = map;
    }

    private boolean hasRequiredParameters() {
        String[] requiredParameters = getRequiredParameters();
        // Every required name must be present as a key; an empty value still counts as present.
        for (String pN : requiredParameters) {
            if (!urlParameters.containsKey(pN)) {
                return false;
            }
        }
        return true;
    }

    private void rejectNtlmNegotiation(@NotNull HttpRequest request) throws LNAuthenticateException {
        Optional<String> authorization = request.header().firstValue("Authorization");
        if (authorization.isPresent()) {
            String auth = authorization.get();
            // The substring skips "Negotiate" plus one separator character. For example,
            // "Negotiate abc" yields "abc", which is accepted, while data starting with 'T' is
            // rejected as NTLM. A bare "Negotiate" is not checked.
            if (auth.startsWith("Negotiate") && auth.length() > "Negotiate".length()) {
                String authData = auth.substring("Negotiate".length() + 1);
                if (authData.startsWith("T")) {
                    throw new LNAuthenticateException(LNAuthenticateException.ErrorType.UNSUPPORTED_NTLM_METHOD);
                }
            }
        }
    }
}
