/*
 * Parses a received message once, in the constructor: it keeps a copy of the bytes, requires an
 * Envelope root holding a Body, and treats the Header as optional, so getSoapHeader may return
 * null while getSoapBody never does.
 */
package com.calnolio.lisa.web.soap;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A received SOAP message.
 */
public class SOAPRequest {

	@NotNull
	private final byte[] content;
	@Nullable
	private final SOAPHeader header;
	@NotNull
	private final SOAPBody body;

	public SOAPRequest(@NotNull byte[] content) throws SOAPException {
		// Cloned so that later changes to the caller's array can't alter what getContent returns.
		this.content = content.clone();
		LNElement envelope;
		try {
			// An IOException from parsing is reported as a SOAPException with the IOException as
			// its cause.
			envelope = XMLUtil.createXMLDocumentGetRoot(new ByteArrayInputStream(content), true);
		} catch (IOException e) {
			throw new SOAPException("SOAP message is not well-formed XML", e);
		}
		if (!"Envelope".equals(envelope.getName())) {
			throw new SOAPException("SOAP message without envelope");
		}
		LNElement headerElement = envelope.getChild("Header");
		LNElement bodyElement = envelope.getChild("Body");
		if (bodyElement == null) {
			throw new SOAPException("SOAP message without body");
		}
		this.header = headerElement == null ? null : new SOAPHeader(headerElement);
		this.body = new SOAPBody(bodyElement);
	}

	/**
	 * The message as received.
	 */
	@NotNull
	public byte[] getContent() {
		return content.clone();
	}

	@Nullable
	public SOAPHeader getSoapHeader() {
		return header;
	}

	@NotNull
	public SOAPBody getSoapBody() {
		return body;
	}
}
