package com.calnolio.lisa.web.soap;

import com.calnolio.lisa.web.xmla.LNXMLAFatalException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * The header of a SOAP message.
 */
public class SOAPHeader {

	private final List<LNElement> receivedElements;
	private final List<SOAPHeaderElement> elements = new ArrayList<>();

	public SOAPHeader() {
		this.receivedElements = Collections.emptyList();
	}

	SOAPHeader(@NotNull LNElement header) {
		this.receivedElements = header.getChildren();
	}

	/**
	 * The elements of a received header, each built as the given type.
	 */
	@NotNull
	public <T extends SOAPHeaderElement> T[] getSOAPHeaderElements(@NotNull Class<T> type) throws SOAPException, LNXMLAFatalException {
		return SOAPElements.create(type, receivedElements);
	}

	public void addElement(@NotNull SOAPHeaderElement element) {
		elements.add(element);
	}

	@NotNull
	public List<SOAPHeaderElement> getElements() {
		return Collections.unmodifiableList(elements);
	}

	/** The header as XML: a SOAP Header element holding the elements added (moved into it). */
	@NotNull
	public LNElement getXMLELement() {
		LNElement header = new LNElement("Header", SOAPConstants.SoapNamespace);
		for (SOAPHeaderElement element : elements) {
			header.addChild(element.getXMLElement());
		}
		return header;
	}
}
