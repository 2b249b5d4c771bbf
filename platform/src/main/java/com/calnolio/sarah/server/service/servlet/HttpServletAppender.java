package com.calnolio.sarah.server.service.servlet;

import com.calnolio.http_server.authentication.Authenticator;

import javax.servlet.http.HttpServlet;

import org.jetbrains.annotations.NotNull;

/**
 * Registers HTTP servlets with the server under a path.
 */
public interface HttpServletAppender {

	/**
	 * Serves the path by the servlet, for requests the authenticator passes; returns this appender.
	 */
	@NotNull
	HttpServletAppender addServlet(@NotNull String path, @NotNull Authenticator authenticator, @NotNull HttpServlet servlet);
}
