package com.calnolio.sarah.server.webservice;

import com.calnolio.lisa.web.shared.HTTPExecutionContext;
import com.calnolio.lisa.web.soap.WebServiceRealm;
import com.calnolio.lisa.web.soap.WebServiceRequest;
import com.calnolio.lisa.web.soap.WebServiceResponse;

import ln.imdb.string.ModelKey;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A web service, loaded as a service: answers the SOAP requests of its realm.
 */
public interface WebService {

	@NotNull
	WebServiceRealm getRealm();

	/**
	 * Whether the service can answer the request now.
	 */
	boolean checkApplicationIsRunning(@NotNull WebServiceRequest request);

	/** Whether the service may be used on this server; one that may not is not offered. */
	boolean isUseAllowed();

	@NotNull
	WebServiceResponse execute(@Nullable ModelKey modelKey, @NotNull WebServiceRequest request, @NotNull HTTPExecutionContext context);
}
