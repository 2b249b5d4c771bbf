package com.calnolio.lisa.olap.xmla;

import com.calnolio.lisa.web.shared.HTTPKerberosSupport;
import com.calnolio.lisa.web.shared.HTTPResponse;
import com.calnolio.lisa.web.soap.SOAPException;
import com.calnolio.lisa.web.soap.SOAPResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The SOAP response to an XMLA request; it answers the client's transport negotiation.
 */
public class XMLAResponse extends SOAPResponse {

	@Nullable
	protected final HTTPKerberosSupport kerberosSupport;

	public XMLAResponse(@Nullable XMLARequest request) {
		this.kerberosSupport = request == null ? null : request.getKerberosSupport();
	}

	/**
	 * Whether the body is written while it is sent instead of being built beforehand.
	 */
	public boolean isStreamed() {
		return false;
	}

	@NotNull
	@Override
	public HTTPResponse createHttpResponse() throws SOAPException {
		HTTPResponse response = super.createHttpResponse();
		if (kerberosSupport != null) {
			kerberosSupport.updateHeader(response.getHTTPHeader());
		}
		return response;
	}
}
