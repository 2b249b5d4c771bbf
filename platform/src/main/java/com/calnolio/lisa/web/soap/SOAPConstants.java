/*
 * Holds the three namespace prefix and URI pairs that SOAPResponse declares on every envelope it
 * builds; the SOAP-ENV pair also qualifies the Envelope, Header, Body and Fault elements.
 */
package com.calnolio.lisa.web.soap;

import ln.xml.LNNamespace;

/**
 * The namespaces of SOAP 1.1 messages.
 */
public final class SOAPConstants {

	public static final LNNamespace SoapNamespace = new LNNamespace("SOAP-ENV", "http://schemas.xmlsoap.org/soap/envelope/");
	public static final LNNamespace SoapEnvelopeAdditionalNamespace1 = new LNNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
	public static final LNNamespace SoapEnvelopeAdditionalNamespace2 = new LNNamespace("xsd", "http://www.w3.org/2001/XMLSchema");

	private SOAPConstants() {
	}
}
