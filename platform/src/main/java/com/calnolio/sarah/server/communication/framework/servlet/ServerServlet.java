package com.calnolio.sarah.server.communication.framework.servlet;

import com.calnolio.sarah.server.session.Session;

/**
 * A servlet instance serving one session; the framework calls init before any request method.
 */
public interface ServerServlet {
	void init(Session session);

	Session getSession();
}
