/*
 * Holds one parsed SOAP call as the servlet's access request. Login element, web-service request
 * elements and raw content are fixed at construction. Model key and user name start null and are
 * filled in later, when credentials are created. Both arrays are copied when the object is built,
 * but the getters return the stored arrays themselves.
 */
package com.calnolio.summa.servlet.web.soap;

import com.calnolio.lisa.web.shared.AccessRequest;
import com.calnolio.lisa.web.soap.SOAPLoginElement;
import com.calnolio.lisa.web.soap.WebServiceRequest;

import java.util.Arrays;

import ln.base_data.text.Name;
import ln.imdb.string.ModelKey;

final class WebServiceAccessRequest implements AccessRequest {
	private final SOAPLoginElement loginElement;
	private final WebServiceRequest[] requests;
	private final byte[] content;
	/**
	 * Set only for database credentials in createCredentials; otherwise it stays null and is
	 * passed on as null when the requests run.
	 */
	private ModelKey modelKey;
	private Name userName;

	@Override
	public String toString() {
		return "WebServiceAccessRequest{"
				+ "soapLoginElement=" + loginElement
				+ ", soapBodyElements=" + (requests == null ? null : Arrays.asList(requests))
				+ ", content length =" + (content == null ? null : content.length)
				+ ", modelKey=" + modelKey
				+ ", userName=" + userName
				+ '}';
	}

	/**
	 * Always false, so HTTP monitoring is never suppressed for SOAP web-service calls.
	 */
	public boolean isSuppressHTTPMonitoring() {
		return false;
	}

	WebServiceAccessRequest(final SOAPLoginElement loginElement, final WebServiceRequest[] requests, final byte[] content) {
		super();
		this.loginElement = loginElement;
		// The copies are shallow: the array is new, but the request objects are shared. A null
		// input stays null, and toString handles that case.
		this.requests = requests == null ? null : Arrays.copyOf(requests, requests.length);
		this.content = content == null ? null : Arrays.copyOf(content, content.length);
	}

	WebServiceRequest[] getRequests() {
		return requests;
	}

	SOAPLoginElement getLoginElement() {
		return loginElement;
	}

	byte[] getContent() {
		return content;
	}

	ModelKey getModelKey() {
		return modelKey;
	}

	@Override
	public Name getUserName() {
		return userName;
	}

	public void setUserName(final Name userName) {
		this.userName = userName;
	}

	void setModelKey(final ModelKey modelKey) {
		this.modelKey = modelKey;
	}
}
