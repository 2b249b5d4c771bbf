package com.calnolio.lisa.util.development;

import java.util.Optional;
import java.util.ServiceLoader;

import org.jetbrains.annotations.NotNull;

/**
 * Services for developers only. Implementations are registered with the ServiceLoader and are
 * found only in a development environment (see {@link DevelopmentServiceUtil}).
 */
public interface DevelopmentService {

	/** The first registered service, or empty outside a development environment. */
	@NotNull
	static Optional<DevelopmentService> get() {
		if (!DevelopmentServiceUtil.isDevelopmentEnvironment()) {
			return Optional.empty();
		}
		return ServiceLoader.load(DevelopmentService.class).findFirst();
	}
}
