package com.calnolio.sarah.server.communication.framework.service;

import com.calnolio.sarah.server.communication.framework.internal.AccessCreator;
import com.calnolio.sarah.server.communication.framework.servlet.ServerServlet;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Service providing creators for servlet implementations, keyed by their shared servlet interface.
 */
public interface ServletsProviderService {
	@NotNull
	Map<Integer, AccessCreator<ServerServlet>> getAccessCreators();

	/**
	 * The key of a servlet interface, given by its {@link Servlet} annotation.
	 */
	default int getServletKey(@NotNull Class<?> servletInterface) {
		Servlet servlet = servletInterface.getAnnotation(Servlet.class);
		if (servlet == null) {
			throw new IllegalArgumentException(servletInterface.getName() + " has no servlet key");
		}
		return servlet.value();
	}
}
