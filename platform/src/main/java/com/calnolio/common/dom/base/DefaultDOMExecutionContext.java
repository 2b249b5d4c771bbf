package com.calnolio.common.dom.base;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The context scripts run in: the execution properties (e.g. of the dashboard or the import)
 * they may read.
 */
public class DefaultDOMExecutionContext implements DOMExecutionContext {

	private final Map<String, Object> properties;

	/** A context without properties. */
	public DefaultDOMExecutionContext() {
		this(null);
	}

	/** @param properties the execution properties (copied); null for none */
	public DefaultDOMExecutionContext(@Nullable Map<String, Object> properties) {
		this.properties = properties == null ? new HashMap<>() : new HashMap<>(properties);
	}

	/** The execution properties; the map can't be changed. */
	@NotNull
	public Map<String, Object> getProperties() {
		return Collections.unmodifiableMap(properties);
	}

	@Nullable
	public Object getProperty(@NotNull String key) {
		return properties.get(key);
	}
}
