package com.calnolio.lisa.web.soap;

import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A call of a web service function: an element of the SOAP body naming the realm and the function
 * in its attributes and holding the parameters as child elements.
 */
public class WebServiceRequest extends SOAPBodyElement {

	public static final String REALM_ATTRIBUTE = "realm";
	public static final String FUNCTION_ATTRIBUTE = "function";

	public WebServiceRequest(@NotNull LNElement element) {
		super(element);
	}

	@Nullable
	public String getRealm() {
		return getXMLElement().getAttribute(REALM_ATTRIBUTE);
	}

	@Nullable
	public String getFunction() {
		return getXMLElement().getAttribute(FUNCTION_ATTRIBUTE);
	}

	@Override
	public String toString() {
		return "WebServiceRequest{" + getRealm() + "." + getFunction() + "}";
	}
}
