package com.calnolio.sarah.server.webservice;

import com.calnolio.lisa.web.shared.Credentials;
import com.calnolio.lisa.web.shared.HTTPExecutionContext;
import com.calnolio.lisa.web.soap.SOAPException;
import com.calnolio.lisa.web.soap.WebServiceRequest;
import com.calnolio.lisa.web.soap.WebServiceResponse;
import com.calnolio.sarah.server.modelaccess.IMDBManager;
import com.calnolio.sarah.server.modelaccess.SarahWriteAccess;
import com.calnolio.sarah.server.update.DurationPredictionManager;

import java.util.concurrent.Callable;

import ln.imdb.string.ModelKey;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A web service whose functions work on a model: each request runs in a write access on the
 * model's database, and only if the service may be used at all.
 */
public abstract class AbstractModelAccessWebService implements WebService {

	/**
	 * Whether this server may offer the service (e.g. under the licence it runs with).
	 */
	public abstract boolean isUseAllowed();

	/**
	 * Answers the request; runs inside the write access.
	 */
	protected abstract WebServiceResponse execute(@NotNull WebServiceRequest request);

	/**
	 * By default the service is running unless the server is blocked.
	 */
	@Override
	public boolean checkApplicationIsRunning(@NotNull WebServiceRequest request) {
		return !DurationPredictionManager.isServerBlocked();
	}

	@NotNull
	@Override
	public WebServiceResponse execute(@Nullable ModelKey modelKey, @NotNull WebServiceRequest request, @NotNull HTTPExecutionContext context) {
		if (!isUseAllowed()) {
			return new WebServiceResponse(getRealm(), request.getFunction(),
					new SOAPException("The web service '" + getRealm().getName() + "' is not available on this server."));
		}
		if (modelKey == null) {
			return new WebServiceResponse(getRealm(), request.getFunction(), new SOAPException("No model given."));
		}
		Credentials credentials = context.getCredentials();
		String user = credentials != null && credentials.getUserName() != null ? credentials.getUserName().stringValue() : "WebService";
		SarahWriteAccess access = SarahWriteAccess.createSarahWriteAccess(user, getRealm().getName() + "." + request.getFunction(),
				(Callable<Object>) () -> execute(request));
		try {
			return (WebServiceResponse) IMDBManager.instance().getBaseIMDB(modelKey).getDatabaseAccessExecutor().execute(access);
		} catch (Exception e) {
			return new WebServiceResponse(getRealm(), request.getFunction(), e);
		}
	}
}
