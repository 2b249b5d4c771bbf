package com.calnolio.lisa.web.soap;

import com.calnolio.lisa.web.xmla.LNXMLAFatalException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The body of a SOAP message: the elements of a received message, or those added to a message to
 * be sent. A received body may start with a login element.
 */
public class SOAPBody {

	static final String LOGIN_ELEMENT = "Login";

	private final List<LNElement> receivedElements;
	private final List<SOAPBodyElement> elements = new ArrayList<>();
	@NotNull
	private final LNElement bodyElement;

	public SOAPBody() {
		this.receivedElements = Collections.emptyList();
		this.bodyElement = SOAPResponse.soapElement("Body");
	}

	SOAPBody(@NotNull LNElement body) {
		this.receivedElements = body.getChildren();
		this.bodyElement = body;
	}

	/**
	 * The body element holding the elements of the body.
	 */
	@NotNull
	public LNElement getXMLElement() {
		return bodyElement;
	}

	/**
	 * The login element of a received message, or null if it has none.
	 */
	@Nullable
	public SOAPLoginElement getLoginElement() {
		for (LNElement element : receivedElements) {
			if (LOGIN_ELEMENT.equals(element.getName())) {
				return new SOAPLoginElement(element);
			}
		}
		return null;
	}

	/**
	 * The elements of a received message except the login element, each built as the given type.
	 */
	@NotNull
	public <T extends SOAPBodyElement> T[] getSOAPBodyElements(@NotNull Class<T> type) throws SOAPException, LNXMLAFatalException {
		List<LNElement> content = new ArrayList<>();
		for (LNElement element : receivedElements) {
			if (!LOGIN_ELEMENT.equals(element.getName())) {
				content.add(element);
			}
		}
		return SOAPElements.create(type, content);
	}

	public void addElement(@NotNull SOAPBodyElement element) {
		elements.add(element);
		bodyElement.addChild(element.getXMLElement());
	}

	@NotNull
	public List<SOAPBodyElement> getElements() {
		return Collections.unmodifiableList(elements);
	}
}
