/*
 * Builds an outgoing SOAP message: callers fill the body and may set a header, then
 * createHttpResponse serializes a freshly built envelope into an HTTP response. A response made
 * from a Throwable replaces the body with a Fault and is sent as 500; otherwise the filled body is
 * sent with 200.
 */
package com.calnolio.lisa.web.soap;

import com.calnolio.lisa.web.shared.DefaultHTTPMessageContentHandler;
import com.calnolio.lisa.web.shared.HTTPResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import ln.base_data.exception.LNException;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.xml.LNElement;
import ln.xml.LNNamespace;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A SOAP message to be sent: an envelope with an optional header and a body, or a fault.
 */
public class SOAPResponse {

	@Nullable
	private SOAPHeader header;
	@NotNull
	private final SOAPBody body = new SOAPBody();
	/**
	 * Null for a normal response; only the fault constructor sets it, and it decides both the body
	 * content and the HTTP status.
	 */
	@Nullable
	private final Throwable fault;

	public SOAPResponse() {
		this.fault = null;
	}

	/**
	 * A fault response reporting the error.
	 */
	public SOAPResponse(@NotNull Throwable fault) {
		this.fault = fault;
	}

	@Nullable
	public SOAPHeader getSoapHeader() {
		return header;
	}

	public void setSoapHeader(@Nullable SOAPHeader header) {
		this.header = header;
	}

	@NotNull
	public SOAPBody getSoapBody() {
		return body;
	}

	/**
	 * Qualifies the local name with the SOAP-ENV prefix, so "Body" becomes SOAP-ENV:Body, bound to
	 * the envelope namespace URI.
	 */
	static LNElement soapElement(String localName) {
		LNNamespace ns = SOAPConstants.SoapNamespace;
		return new LNElement(ns.getPrefix() + ":" + localName, ns.getURI());
	}

	/**
	 * The envelope of this message.
	 */
	@NotNull
	public LNElement createEnvelope() {
		LNElement envelope = soapElement("Envelope");
		LNNamespace ns = SOAPConstants.SoapNamespace;
		// Declares the prefix that every element built by soapElement uses, then the xsi and xsd
		// prefixes.
		envelope.addNamespaceDeclaration(ns.getPrefix(), ns.getURI());
		envelope.addNamespaceDeclaration(SOAPConstants.SoapEnvelopeAdditionalNamespace1.getPrefix(), SOAPConstants.SoapEnvelopeAdditionalNamespace1.getURI());
		envelope.addNamespaceDeclaration(SOAPConstants.SoapEnvelopeAdditionalNamespace2.getPrefix(), SOAPConstants.SoapEnvelopeAdditionalNamespace2.getURI());
		// A header that is null or has no elements adds no Header element at all.
		if (header != null && !header.getElements().isEmpty()) {
			LNElement headerElement = soapElement("Header");
			for (SOAPHeaderElement element : header.getElements()) {
				headerElement.addChild(element.getXMLElement());
			}
			envelope.addChild(headerElement);
		}
		LNElement bodyElement = body.getXMLElement();
		if (fault != null) {
			// For a fault, elements added to the body are left out: a new Body holds only the
			// Fault, with faultcode SOAP-ENV:Server and the error's message as faultstring.
			bodyElement = soapElement("Body");
			LNElement faultElement = soapElement("Fault");
			faultElement.addChild(new LNElement("faultcode").setText(SOAPConstants.SoapNamespace.getPrefix() + ":Server"));
			faultElement.addChild(new LNElement("faultstring").setText(
					DisplayDataFormatContextManager.toDisplayString(LNException.getMessageDataFrom(fault))));
			bodyElement.addChild(faultElement);
		}
		envelope.addChild(bodyElement);
		return envelope;
	}

	/**
	 * The status of the HTTP response: faults are sent as internal server errors.
	 */
	@NotNull
	protected String getHttpStatus() {
		return fault == null ? "200 OK" : "500 Internal Server Error";
	}

	@NotNull
	public HTTPResponse createHttpResponse() throws SOAPException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			XMLUtil.flushDocument(createEnvelope(), out, true);
		} catch (IOException e) {
			throw new SOAPException(e);
		}
		HTTPResponse response = new HTTPResponse(getHttpStatus());
		response.setContentType("text/xml; charset=utf-8");
		response.setContentHandler(new DefaultHTTPMessageContentHandler(out.toByteArray()));
		return response;
	}
}
