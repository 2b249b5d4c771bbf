package com.calnolio.sarah.servlet.web;

import com.calnolio.lisa.web.shared.AccessRequest;
import com.calnolio.lisa.web.shared.AdminCredentials;
import com.calnolio.lisa.web.shared.Credentials;
import com.calnolio.lisa.web.shared.DatabaseCredentials;
import com.calnolio.lisa.web.shared.HTTPExecutionContext;
import com.calnolio.lisa.web.shared.HTTPResponse;
import com.calnolio.lisa.web.shared.LNAuthenticateException;
import com.calnolio.lisa.web.shared.SessionCredentials;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.server.config.AdministratorManager;
import com.calnolio.sarah.server.session.Session;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.sarah.server.update.DurationPredictionManager;
import com.calnolio.sarah.server.web.connection.JettyServlet;
import com.calnolio.user.database.model.User;
import com.calnolio.user.server.DatabaseAccessType;
import com.calnolio.user.shared.misc.SessionUser;



import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A servlet whose requests must be authenticated: by an existing session, by a user of a model
 * with password, or as the server administrator. Requests that fail authentication get the
 * servlet's authentication error response and are not executed.
 */
public abstract class AbstractAuthenticationJettyServlet<R extends AccessRequest> extends JettyServlet<R> {

	private static final long serialVersionUID = 1L;

	protected abstract Credentials createCredentials(R request, HTTPExecutionContext context) throws LNAuthenticateException;

	/**
	 * The kind of client the request logs in as.
	 */
	protected abstract DatabaseAccessType getDatabaseAccessType(R request);

	/**
	 * Whether the request can be served now; by default unless the server is blocked.
	 */
	protected boolean doCheckApplicationIsRunning(R request) {
		return !DurationPredictionManager.isServerBlocked();
	}

	@Override
	protected HTTPResponse executeRequest(R request, HTTPExecutionContext context) {
		if (!doCheckApplicationIsRunning(request)) {
			return createDefaultResponse("503 Service Unavailable", null);
		}
		try {
			authenticate(request, context);
		} catch (LNAuthenticateException e) {
			return createAuthenticationExceptionResponse(request, e);
		}
		// the request acts as the authenticated user, as a client's servlet call does
		SecurityManager previous = SecurityManager.getIfPresent();
		if (context.getSecurityManager() != null) {
			SecurityManager.attachSecurityManager(context.getSecurityManager());
		}
		try {
			return super.executeRequest(request, context);
		} finally {
			SecurityManager.restoreToThread(previous);
		}
	}

	/**
	 * Authenticates the request and puts its credentials and, for a user of a model, the user's
	 * security manager into the context; throws if it can't be.
	 */
	public void authenticate(R request, HTTPExecutionContext context) throws LNAuthenticateException {
		Credentials credentials = createCredentials(request, context);
		if (credentials instanceof SessionCredentials) {
			Session session = SessionManager.instance().getSession(((SessionCredentials) credentials).getSessionID());
			validateSession(getDatabaseAccessType(request), context, session);
		} else if (credentials instanceof DatabaseCredentials) {
			DatabaseCredentials databaseCredentials = (DatabaseCredentials) credentials;
			String anonymousUserId = UserAuthentication.authenticate(databaseCredentials, "authenticate");
			context.setAnonymousUserId(anonymousUserId);
			context.setSecurityManager(UserAuthentication.createSecurityManager(databaseCredentials.getModelKey(), anonymousUserId));
		} else if (credentials instanceof AdminCredentials) {
			if (!AdministratorManager.getInstance().isValid((AdminCredentials) credentials)) {
				throw LNAuthenticateException.createInvalidUserOrPassword();
			}
		} else {
			throw LNAuthenticateException.createInvalidUserOrPassword();
		}
		context.setCredentials(credentials);
	}

	/**
	 * Accepts the request only for an existing session; puts the session's security manager and
	 * user into the context.
	 */
	protected void validateSession(DatabaseAccessType databaseAccessType, HTTPExecutionContext context, @Nullable Session session)
			throws LNAuthenticateException {
		if (session == null) {
			throw LNAuthenticateException.createInvalidUserOrPassword();
		}
		context.setSecurityManager(session.getSecurityManager());
		context.setAnonymousUserId(session.getSessionUser().getAnonymousUser());
	}

	/**
	 * The user as a session knows it.
	 */
	@NotNull
	public static SessionUser getSessionUser(@NotNull User user) {
		return user.getSessionUser();
	}
}
