package com.calnolio.app_api_base;

import com.calnolio.app_base.context_provider.ContextProvider;

import org.jetbrains.annotations.NotNull;

/**
 * Service (looked up with {@link java.util.ServiceLoader}) that creates API implementations for an
 * app's context.
 */
public interface AccessProviderService {

	boolean provides(@NotNull Class<?> type);

	/**
	 * @throws IllegalArgumentException when the type is not provided
	 */
	@NotNull
	<T> T create(@NotNull Class<T> type, @NotNull ContextProvider provider);
}
