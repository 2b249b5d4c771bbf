package com.calnolio.sarah.servlet.rest.webclient.security;

import com.calnolio.lisa.web.shared.SessionCredentials;
import com.calnolio.sarah.server.session.DatabaseUserSession;
import com.calnolio.sarah.server.session.Session;
import com.calnolio.sarah.server.session.SessionManager;

import java.io.IOException;
import java.util.function.Supplier;

import javax.annotation.Priority;
import javax.inject.Inject;
import javax.inject.Provider;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.Feature;
import javax.ws.rs.core.FeatureContext;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.internal.inject.AbstractBinder;
import org.glassfish.jersey.process.internal.RequestScoped;

/**
 * Lets only requests of a logged in user's session through (by the session cookie) and supplies
 * their web client session to resources (@Context WebClientSession); other requests are refused
 * (401).
 */
public class SecurityFeature implements Feature {

	static final String SESSION_PROPERTY = WebClientSession.class.getName();

	@Override
	public boolean configure(FeatureContext context) {
		context.register(SessionFilter.class);
		context.register(new AbstractBinder() {
			@Override
			protected void configure() {
				bindFactory(SessionFactory.class).to(WebClientSession.class).in(RequestScoped.class);
			}
		});
		return true;
	}

	/**
	 * Finds the session of the request's session cookie; before the request is matched, since the
	 * matched resource is built with its session then.
	 */
	@PreMatching
	@Priority(Priorities.AUTHENTICATION)
	public static class SessionFilter implements ContainerRequestFilter {

		@Override
		public void filter(ContainerRequestContext requestContext) throws IOException {
			String sessionID = SessionCredentials.getSessionIDFromCookie(requestContext.getHeaderString(HttpHeaders.COOKIE));
			Session session = sessionID == null ? null : SessionManager.instance().getSession(sessionID);
			if (!(session instanceof DatabaseUserSession)) {
				requestContext.abortWith(Response.status(Response.Status.UNAUTHORIZED).build());
				return;
			}
			requestContext.setProperty(SESSION_PROPERTY, WebClientSession.of((DatabaseUserSession) session));
		}
	}

	/**
	 * Supplies the web client session the filter found.
	 */
	public static class SessionFactory implements Supplier<WebClientSession> {

		private final Provider<ContainerRequestContext> request;

		@Inject
		public SessionFactory(Provider<ContainerRequestContext> request) {
			this.request = request;
		}

		@Override
		public WebClientSession get() {
			return (WebClientSession) request.get().getProperty(SESSION_PROPERTY);
		}
	}
}
