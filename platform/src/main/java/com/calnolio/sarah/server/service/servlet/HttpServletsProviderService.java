package com.calnolio.sarah.server.service.servlet;

import org.jetbrains.annotations.NotNull;

/**
 * Service through which a module adds its HTTP servlets to the server.
 */
public interface HttpServletsProviderService {

	void registerHttpServlets(@NotNull HttpServletAppender appender);
}
