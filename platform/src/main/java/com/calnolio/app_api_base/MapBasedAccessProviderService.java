package com.calnolio.app_api_base;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import com.calnolio.app_base.context_provider.ContextProvider;

import org.jetbrains.annotations.NotNull;

/**
 * Hands out API implementations by type; each type has a factory that is given the asking
 * context. A later registration of the same type replaces the earlier one.
 */
public abstract class MapBasedAccessProviderService implements AccessProviderService {

	private final Map<Class<?>, Function<ContextProvider, ?>> factories = new HashMap<>();

	protected <T> void register(@NotNull Class<T> type, @NotNull Function<ContextProvider, ? extends T> factory) {
		factories.put(type, factory);
	}

	@Override
	public boolean provides(@NotNull Class<?> type) {
		return factories.containsKey(type);
	}

	/**
	 * @throws IllegalArgumentException when no factory is registered for the type
	 */
	@Override
	@NotNull
	public <T> T create(@NotNull Class<T> type, @NotNull ContextProvider provider) {
		Function<ContextProvider, ?> factory = factories.get(type);
		if (factory == null) {
			throw new IllegalArgumentException("No access provider registered for " + type.getName());
		}
		return type.cast(factory.apply(provider));
	}
}
