/*
 * Bundles what one shown dashboard works with: the UI context and the variable data provider, both
 * fixed at construction, and named properties that callers set and read by name. The properties
 * sit in a ConcurrentHashMap, so they may be set and read from different threads.
 */
package com.calnolio.common.dom.dashboard.widgets;

import com.calnolio.common.dom.script.util.DOMVariableDataProvider;
import com.calnolio.lisa.ui.UIContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a shown dashboard works with: the UI context, the values of its variables and further
 * named properties (e.g. the execution properties).
 */
public class DashboardUIContext {

	private final UIContext uiContext;
	private final DOMVariableDataProvider dataProvider;
	private final Map<String, Object> properties = new ConcurrentHashMap<>();

	public DashboardUIContext(@NotNull UIContext uiContext, @NotNull DOMVariableDataProvider dataProvider) {
		this.uiContext = uiContext;
		this.dataProvider = dataProvider;
	}

	@NotNull
	public UIContext getUIContext() {
		return uiContext;
	}

	@NotNull
	public DOMVariableDataProvider getDataProvider() {
		return dataProvider;
	}

	@Nullable
	public Object getProperty(@NotNull String name) {
		return properties.get(name);
	}

	public void setProperty(@NotNull String name, @Nullable Object value) {
		// ConcurrentHashMap holds no null values, so null removes the name; getProperty then
		// answers null, as for a name never set.
		if (value == null) {
			properties.remove(name);
		} else {
			properties.put(name, value);
		}
	}
}
