package com.calnolio.lisa.web.soap;

import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * One element of the body of a SOAP message.
 */
public class SOAPBodyElement {

	@NotNull
	private final LNElement element;

	public SOAPBodyElement(@NotNull LNElement element) {
		this.element = element;
	}

	@NotNull
	public LNElement getXMLElement() {
		return element;
	}

	@Override
	public String toString() {
		return element.toString();
	}
}
