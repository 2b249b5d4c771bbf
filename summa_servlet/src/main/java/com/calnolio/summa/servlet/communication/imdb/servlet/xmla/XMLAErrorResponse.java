package com.calnolio.summa.servlet.communication.imdb.servlet.xmla;

import com.calnolio.lisa.locale.spi.UITranslationService;
import com.calnolio.lisa.olap.xmla.XMLAConstants;
import com.calnolio.lisa.olap.xmla.XMLARequest;
import com.calnolio.lisa.olap.xmla.XMLAResponse;
import com.calnolio.lisa.web.shared.HTTPResponse;
import com.calnolio.lisa.web.shared.LNAuthenticateException;
import com.calnolio.lisa.web.soap.SOAPBodyElement;
import com.calnolio.lisa.web.soap.SOAPConstants;
import com.calnolio.lisa.web.soap.SOAPException;
import com.calnolio.lisa.web.xmla.LNXMLAException;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An XMLA error answered as SOAP fault: the fault code names the XMLA error code, the detail
 * holds the error with code, description and source.
 */
public final class XMLAErrorResponse extends XMLAResponse {

	/** The code of errors of the server itself. */
	private static final String INTERNAL_ERROR_CODE = "0xE0000001";
	/** The code of refused authentications. */
	private static final String AUTHENTICATION_ERROR_CODE = "0xE0000002";

	private XMLAErrorResponse(@Nullable XMLARequest request, @NotNull String errorCode, @NotNull String description, @Nullable String source) {
		super(request);
		String prefix = SOAPConstants.SoapNamespace.getPrefix();
		LNElement fault = new LNElement("Fault", SOAPConstants.SoapNamespace);
		fault.addChild(new LNElement("faultcode").setText(prefix + ":Server"));
		fault.addChild(new LNElement("faultstring").setText(description));
		LNElement detail = new LNElement("detail");
		LNElement error = new LNElement("Error", XMLAConstants.XMLA_EXCEPTION_NAMESPACE);
		error.setAttribute("ErrorCode", Long.toString(Long.decode(errorCode)));
		error.setAttribute("Description", description);
		error.setAttribute("Source", source == null ? "" : source);
		error.setAttribute("HelpFile", "");
		detail.addChild(error);
		fault.addChild(detail);
		getSoapBody().addElement(new SOAPBodyElement(fault));
	}

	@NotNull
	@Override
	protected String getHttpStatus() {
		return "500 Internal Server Error";
	}

	/**
	 * The answer to a refused authentication, in the language of the request.
	 */
	@NotNull
	public static XMLAErrorResponse createAuthenticateErrorResponse(@NotNull LNAuthenticateException e,
			@Nullable UITranslationService translationService) {
		Data message = e.getMessageData();
		String description = translationService == null || message == null
				? String.valueOf(LNException.getMessageDataFrom(e))
				: message.format(translationService.getDataFormatContext()).stringValue();
		return new XMLAErrorResponse(null, AUTHENTICATION_ERROR_CODE, description, String.valueOf(e.getErrorType()));
	}

	/**
	 * The answer to an error of the server.
	 */
	@NotNull
	public static XMLAErrorResponse createInternalErrorResponse(@Nullable XMLARequest request, @Nullable String message) {
		return new XMLAErrorResponse(request, INTERNAL_ERROR_CODE, message == null ? "internal error" : message, null);
	}

	/**
	 * The answer to an error of the request; for MDX errors the source names the statement.
	 */
	@NotNull
	public static XMLAErrorResponse createErrorResponse(@Nullable XMLARequest request, @NotNull LNXMLAException e) {
		String code = e.getErrorCode() == null ? INTERNAL_ERROR_CODE : e.getErrorCode();
		String source = e.getStatement() != null ? e.getStatement().toString() : e.getSource();
		String message = e.getMessage() == null ? String.valueOf(LNException.getMessageDataFrom(e)) : e.getMessage();
		return new XMLAErrorResponse(request, code, message, source);
	}

	/** An error answer is written to memory, which doesn't fail. */
	@NotNull
	@Override
	public HTTPResponse createHttpResponse() {
		try {
			return super.createHttpResponse();
		} catch (SOAPException e) {
			throw new IllegalStateException("the error response can't be written", e);
		}
	}
}
