package com.calnolio.sarah.servlet.communication.framework;

import com.calnolio.sarah.server.communication.framework.servlet.ServerServlet;
import com.calnolio.sarah.server.communication.framework.servlet.ServletManager;
import com.calnolio.sarah.server.session.Session;

import org.jetbrains.annotations.NotNull;

/**
 * Base of the servlets working on the in-memory database for one session.
 */
public abstract class AbstractIMDBServlet implements ServerServlet {

	private Session session;

	@Override
	public void init(@NotNull Session session) {
		this.session = session;
	}

	@Override
	public Session getSession() {
		return session;
	}

	/**
	 * The name of the session user.
	 */
	public String getUserName() {
		return session.getSessionUser().getName();
	}

	/** The anonymous id of the session user, under which the servlet's database accesses run. */
	public String getAnonymousUserId() {
		return session.getSessionUser().getAnonymousUser();
	}

	/**
	 * Whether the client asked to abort the running request.
	 */
	public boolean isPleaseAbort() {
		return ServletManager.isCurrentRequestAborted();
	}
}
