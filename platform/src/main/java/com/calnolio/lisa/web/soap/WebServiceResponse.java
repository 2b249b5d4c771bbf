package com.calnolio.lisa.web.soap;

import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The answer to a web service request: realm, function and a status, with messages describing
 * errors. Status 1 means success, 2 an unknown realm, 3 an error of the function, 4 a refused
 * request.
 */
public class WebServiceResponse extends SOAPBodyElement {

	public static final byte STATUS_OK = 1;
	public static final byte STATUS_UNKNOWN_REALM = 2;
	public static final byte STATUS_ERROR = 3;
	public static final byte STATUS_REFUSED = 4;

	public WebServiceResponse(@Nullable String realm, @Nullable String function, byte status) {
		super(new LNElement("Response"));
		getXMLElement().setAttribute(WebServiceRequest.REALM_ATTRIBUTE, realm);
		getXMLElement().setAttribute(WebServiceRequest.FUNCTION_ATTRIBUTE, function);
		getXMLElement().setAttribute("status", Byte.toString(status));
	}

	public WebServiceResponse(@NotNull WebServiceRealm realm, @Nullable String function, byte status) {
		this(realm.getName(), function, status);
	}

	/**
	 * The error response of a failed function, carrying the error's message.
	 */
	public WebServiceResponse(@NotNull WebServiceRealm realm, @Nullable String function, @NotNull Exception error) {
		this(realm.getName(), function, STATUS_ERROR);
		addMessage(error.getMessage());
	}

	public byte getStatus() {
		return Byte.parseByte(getXMLElement().getAttribute("status"));
	}

	public void addMessage(@Nullable String message) {
		getXMLElement().addChild(new LNElement("Message").setText(message == null ? "" : message));
	}
}
