package com.calnolio.sarah.server.communication.framework.servlet;

import com.calnolio.sarah.server.session.Session;

import org.jetbrains.annotations.NotNull;

/**
 * Base of servlets answering plain (packaged) requests of one session.
 */
public abstract class AbstractPlainServlet implements ServerServlet {

	private Session session;

	@Override
	public void init(@NotNull Session session) {
		this.session = session;
	}

	@Override
	public Session getSession() {
		return session;
	}

	/** The anonymous id of the session user, under which the servlet's database accesses run. */
	public String getAnonymousUser() {
		return session.getSessionUser().getAnonymousUser();
	}

	public boolean isPleaseAbort() {
		return ServletManager.isCurrentRequestAborted();
	}
}
