/*
 * Servlet endpoint for SOAP web-service calls, built from overridden hooks that share one
 * WebServiceAccessRequest. createAccessRequest parses the HTTP body into login element, request
 * elements and raw bytes. createCredentials derives credentials from the login element and stores
 * model key and user name on the access request. doExecuteRequest passes those requests and that
 * model key to the executer and wraps every response in one SOAP body. Authentication failures
 * become either a SOAP body or a default error response.
 */
package com.calnolio.summa.servlet.web.soap;

import com.calnolio.http_server.HttpRequest;
import com.calnolio.lisa.web.shared.AdminCredentials;
import com.calnolio.lisa.web.shared.Credentials;
import com.calnolio.lisa.web.shared.DatabaseCredentials;
import com.calnolio.lisa.web.shared.HTTPExecutionContext;
import com.calnolio.lisa.web.shared.HTTPResponse;
import com.calnolio.lisa.web.shared.LNAuthenticateException;
import com.calnolio.lisa.web.soap.SOAPBody;
import com.calnolio.lisa.web.soap.SOAPException;
import com.calnolio.lisa.web.soap.SOAPLoginElement;
import com.calnolio.lisa.web.soap.SOAPRequest;
import com.calnolio.lisa.web.soap.SOAPResponse;
import com.calnolio.lisa.web.soap.WebServiceRequest;
import com.calnolio.lisa.web.soap.WebServiceResponse;
import com.calnolio.lisa.web.xmla.LNXMLAFatalException;
import com.calnolio.sarah.server.config.AdministratorManager;
import com.calnolio.sarah.servlet.web.AbstractAuthenticationJettyServlet;
import com.calnolio.sarah.servlet.web.CredentialUtil;
import com.calnolio.user.server.DatabaseAccessType;

import java.io.IOException;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.text.TextBlock;
import ln.base_log.Logger;
import ln.imdb.string.ModelKey;
import ln.imdb.string.WrongCharacterException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class WebServiceJettyServlet extends AbstractAuthenticationJettyServlet<WebServiceAccessRequest> {

	/**
	 * One executer per servlet; the realm registry it reads is static and built once for the
	 * class.
	 */
	private final WebServiceExecuter executer = new WebServiceExecuter();

	@Override
	protected boolean doCheckApplicationIsRunning(final WebServiceAccessRequest webServiceAccess) {
		return executer.isApplicationRunning(webServiceAccess.getRequests());
	}

	@Override
	protected DatabaseAccessType getDatabaseAccessType(final WebServiceAccessRequest webServiceAccess) {
		return DatabaseAccessType.LOGIN_WEB_SERVICE_CLIENT;
	}

	@Override
	protected WebServiceAccessRequest createAccessRequest(@NotNull final HttpRequest httpRequest, @NotNull final HTTPExecutionContext context) throws LNAuthenticateException, IOException {
		try {
			// A content length of -1 is treated as a missing body and rejected as a technical
			// error before any parsing.
			if (httpRequest.contentLength() == -1) {
				throw LNAuthenticateException.createTechnicalError((Data) UIText.DE("SOAP Anfrage ohne Inhalt entdeckt!"));
			}
			// The whole remaining body is read once; the login element, body elements and raw
			// bytes all come from this single parse.
			final SOAPRequest soapRequest = new SOAPRequest(httpRequest.content().readRemaining());

			final SOAPLoginElement loginElement = soapRequest.getSoapBody().getLoginElement();
			final WebServiceRequest[] soapBodyElements = soapRequest.getSoapBody().getSOAPBodyElements(WebServiceRequest.class);
			final byte[] content = soapRequest.getContent();
			return new WebServiceAccessRequest(loginElement, soapBodyElements, content);
		} catch (final SOAPException | LNXMLAFatalException e) {
			String exception = e.getMessage() + (e.getCause() != null ? ", Cause: " + e.getCause().getMessage() : "");
			exception = "Invalid SOAP Request: " + exception;
			Logger.debug((Data) TextBlock.safeValueOf(exception));
			throw LNAuthenticateException.createTechnicalError((Data) TextBlock.safeValueOf(exception));
		}
	}

	@Override
	protected Credentials createCredentials(final WebServiceAccessRequest webServiceAccess, final HTTPExecutionContext context) throws LNAuthenticateException {
		try {
			// Repeats the empty-body rule for access requests whose parse produced no content
			// bytes.
			if (webServiceAccess.getContent() == null) {
				throw LNAuthenticateException.createTechnicalError((Data) UIText.DE("SOAP Anfrage ohne Inhalt entdeckt!"));
			}
			// The login element receives both salt lookups, the administrator salt and the
			// per-user salt, and builds the credentials itself.
			final Credentials credentials = webServiceAccess.getLoginElement().generateCredentials(AdministratorManager.getInstance()::getSalt, CredentialUtil::getSaltOfUser);
			// Only database credentials carry a model key, and it must be stored here because
			// executeSoapRequest reads it from the access request. Admin credentials get the fixed
			// user name Master and leave the model key null.
			if (credentials instanceof DatabaseCredentials) {
				webServiceAccess.setModelKey(((DatabaseCredentials) credentials).getModelKey());
				webServiceAccess.setUserName(credentials.getUserName());
			} else if (credentials instanceof AdminCredentials) {
				credentials.setUserName(Name.valueOf("Master"));
			}
			return credentials;

		} catch (final WrongCharacterException e) {
			throw LNAuthenticateException.createWrongCharacter(e);
		}
	}

	@Override
	protected HTTPResponse createAuthenticationExceptionResponse(@Nullable final WebServiceAccessRequest webServiceAccess, final LNAuthenticateException e) {
		// A SOAP error body needs the login element's realm and function. It is built only for
		// non-technical errors with a known access request; technical errors or a null request get
		// the default response.
		if (!LNAuthenticateException.ErrorType.TECHNICAL_ERROR.equals(e.getErrorType()) && webServiceAccess != null) {
			return createSoapErrorResponse(e, webServiceAccess);
		} else {
			return createDefaultErrorResponse(e, e.getMessageData());
		}
	}

	@Override
	protected HTTPResponse doExecuteRequest(final WebServiceAccessRequest webServiceAccess, final HTTPExecutionContext context) {
		HTTPResponse httpResponse;
		try {
			httpResponse = executeSoapRequest(webServiceAccess, context);
			// Keep-alive is switched off for every response from executeSoapRequest, including the
			// one built from a runtime failure. The SOAPException path below does not set it.
			httpResponse.setKeepAliveConnection(false);
		} catch (final SOAPException e) {
			String exception = e.getMessage() + (e.getCause() != null ? ", Cause: " + e.getCause().getMessage() : "");
			exception = "Invalid SOAP Request: " + exception;
			Logger.debug((Data) TextBlock.safeValueOf(exception));
			httpResponse = createDefaultErrorResponse((Data) TextBlock.safeValueOf(exception));
		}
		return httpResponse;
	}

	private HTTPResponse executeSoapRequest(final WebServiceAccessRequest webServiceAccess, final HTTPExecutionContext context) throws SOAPException {
		final SOAPResponse soapResponse = new SOAPResponse();
		final SOAPBody soapResponseBody = soapResponse.getSoapBody();

		try {
			final ModelKey modelKey = webServiceAccess.getModelKey();
			// The model key is null for admin credentials and is handed to every service
			// unchanged.
			final WebServiceResponse[] webServiceResponses = executer.execute(modelKey, webServiceAccess.getRequests(), context);

			for (WebServiceResponse webServiceResponse : webServiceResponses) {
				soapResponseBody.addElement(webServiceResponse);
			}

			return soapResponse.createHttpResponse();

		} catch (final RuntimeException | Error e) {
			Logger.fatal(e);
			final SOAPResponse errResp = new SOAPResponse(e);
			return errResp.createHttpResponse();
		}
	}

	/**
	 * creates the SOAP error response
	 *
	 * @param e the exception which caused the error.
	 * @param webServiceAccess the access request whose login element gives realm and function
	 * @return the SOAP error response
	 */
	private HTTPResponse createSoapErrorResponse(final Exception e, final WebServiceAccessRequest webServiceAccess) {
		Logger.fatal(e);
		final SOAPLoginElement loginElement = webServiceAccess.getLoginElement();
		// Fixed code 4 for this failure response. Realm and function come from the login element,
		// not from the body's request elements.
		final WebServiceResponse webServiceFailedResponse = new WebServiceResponse(loginElement.getRealm(), loginElement.getFunction(), (byte) 4);
		webServiceFailedResponse.addMessage(e.getMessage()); //add the exception message to the response

		final SOAPResponse soapResponse = new SOAPResponse();
		final SOAPBody soapResponseBody = soapResponse.getSoapBody();
		soapResponseBody.addElement(webServiceFailedResponse);
		try {
			return soapResponse.createHttpResponse();
		} catch (final SOAPException e1) {

			// If the SOAP body cannot be rendered, the logged text and the default response's
			// message data come from the original exception e. The rendering exception e1 is not
			// used.
			String exception = e.getMessage() + (e.getCause() != null ? ", Cause: " + e.getCause().getMessage() : "");
			exception = "Invalid SOAP Request: " + exception;
			Logger.debug((Data) TextBlock.safeValueOf(exception));

			return createDefaultErrorResponse(LNException.getMessageDataFrom(e));
		}
	}
}
