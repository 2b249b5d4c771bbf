package com.calnolio.sarah.servlet.rest.filter.modelkey;

import com.calnolio.lisa.web.shared.Credentials;
import com.calnolio.lisa.web.shared.DatabaseCredentials;
import com.calnolio.lisa.web.shared.LNAuthenticateException;
import com.calnolio.lisa.web.shared.SessionHandlingType;
import com.calnolio.sarah.servlet.web.CredentialUtil;
import com.calnolio.sarah.servlet.web.UserAuthentication;

import java.io.IOException;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import ln.imdb.string.ModelKey;

/**
 * Authenticates requests by the user and password of their Basic Authorization header against
 * the users of the request's model; other requests are refused (401). The user name is kept as
 * request property for resources (@Context String).
 */
public abstract class ModelKeyAuthenticationFilter implements ContainerRequestFilter {

	/** The request property holding the authenticated user's name. */
	public static final String USER_NAME_PROPERTY = ModelKeyAuthenticationFilter.class.getName() + ".userName";

	/**
	 * The name of the database access the authentication runs in.
	 */
	protected abstract String getDatabaseAccessName();

	@Override
	public void filter(ContainerRequestContext requestContext) throws IOException {
		ModelKey modelKey = ModelKeyRequiredFilter.readModelKey(requestContext);
		String authorization = requestContext.getHeaderString(HttpHeaders.AUTHORIZATION);
		if (modelKey == null || authorization == null) {
			refuse(requestContext);
			return;
		}
		try {
			Credentials credentials = CredentialUtil.generateFromAuthorizationString(authorization, modelKey, SessionHandlingType.ABORT);
			UserAuthentication.authenticate((DatabaseCredentials) credentials, getDatabaseAccessName());
			requestContext.setProperty(USER_NAME_PROPERTY, credentials.getUserName().stringValue());
		} catch (LNAuthenticateException e) {
			refuse(requestContext);
		} catch (Exception e) {
			refuse(requestContext);
		}
	}

	private static void refuse(ContainerRequestContext requestContext) {
		requestContext.abortWith(Response.status(Response.Status.UNAUTHORIZED)
				.header(HttpHeaders.WWW_AUTHENTICATE, "Basic").build());
	}
}
