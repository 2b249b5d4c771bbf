package com.calnolio.app_base.context_provider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.calnolio.app_api_base.AccessProviderService;

import org.jetbrains.annotations.NotNull;

/**
 * The things an app may ask for by type: values put in directly, else what the first access
 * provider service that provides the type creates for this context (created once, then kept).
 */
public class ContextProvider {

	private final Map<Class<?>, Object> values = new HashMap<>();
	private final List<AccessProviderService> accessProviderServices;

	public ContextProvider(@NotNull List<? extends AccessProviderService> accessProviderServices) {
		this.accessProviderServices = new ArrayList<>(accessProviderServices);
	}

	public <T> ContextProvider put(@NotNull Class<T> type, @NotNull T value) {
		values.put(type, value);
		return this;
	}

	/**
	 * @throws IllegalArgumentException when the type is neither put nor provided
	 */
	@NotNull
	public synchronized <T> T get(@NotNull Class<T> type) {
		Object value = values.get(type);
		if (value == null) {
			AccessProviderService service = accessProviderServices.stream().filter(s -> s.provides(type)).findFirst()
					.orElseThrow(() -> new IllegalArgumentException("Nothing provided for " + type.getName()));
			value = service.create(type, this);
			values.put(type, value);
		}
		return type.cast(value);
	}
}
