package com.calnolio.common.ide.dashboard;

import calnolio.api.dashboard.data.DashboardDataKey;
import calnolio.api.dashboard.fidataaccess.DataProvider;
import calnolio.api.dashboard.systemvariable.SystemVariableInformation;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ln.base_data.Data;
import ln.base_data.other.UUID;
import ln.base_data.text.VarChar;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A provider whose values for the variables named in its map (e.g. the data stored with a
 * program) come from that map; every other variable is read from and written to the delegate.
 * Values of mapped variables that are set stay in the map.
 */
public class IDEMapDelegatingDataProvider extends AbstractIDEDashboardDataProvider {

	@NotNull
	private final DataProvider delegate;
	private final Map<VarChar, Data> values = new ConcurrentHashMap<>();

	public IDEMapDelegatingDataProvider(@NotNull DataProvider delegate) {
		this(delegate, Collections.emptyMap());
	}

	/** @param values the values by the key of their variable (held by its name) */
	public IDEMapDelegatingDataProvider(@NotNull DataProvider delegate, @NotNull Map<DashboardDataKey, Data> values) {
		this.delegate = delegate;
		values.forEach((key, value) -> {
			if (key != null && value != null) {
				this.values.put(nameOf(key), value);
			}
		});
	}

	@NotNull
	public DataProvider getDelegate() {
		return delegate;
	}

	/** The values held by this provider, by variable name. */
	@NotNull
	public Map<VarChar, Data> getValues() {
		return Collections.unmodifiableMap(values);
	}

	private static VarChar nameOf(DashboardDataKey key) {
		return VarChar.valueOf(key.getName());
	}

	@Nullable
	@Override
	public Data getValue(@NotNull DashboardDataKey key) {
		Data value = values.get(nameOf(key));
		return value != null ? value : delegate.getValue(key);
	}

	@Override
	public void setValue(@NotNull DashboardDataKey key, @Nullable Data value) {
		VarChar name = nameOf(key);
		if (values.containsKey(name) && value != null) {
			values.put(name, value);
		} else {
			delegate.setValue(key, value);
		}
	}

	@Override
	public void addDataProviderListener(@NotNull DashboardDataKey key, @NotNull DataProviderListener listener) {
		delegate.addDataProviderListener(key, listener);
	}

	@Override
	public void removeDataProviderListener(@NotNull DashboardDataKey key, @NotNull DataProviderListener listener) {
		delegate.removeDataProviderListener(key, listener);
	}

	@NotNull
	@Override
	public SystemVariableInformation getSystemVariableInformation() {
		return delegate.getSystemVariableInformation();
	}

	@Nullable
	@Override
	public UUID getLNVariableUUIDfor(@NotNull String variableName) {
		return delegate.getLNVariableUUIDfor(variableName);
	}

	/** The node resolver of the delegate. */
	@NotNull
	@Override
	public com.calnolio.common.ide.nodes.NodeResolver getNodeResolver() {
		if (!(delegate instanceof AbstractIDEDashboardDataProvider)) {
			throw new IllegalStateException("the delegate resolves no nodes: " + delegate.getClass().getName());
		}
		return ((AbstractIDEDashboardDataProvider) delegate).getNodeResolver();
	}

	/** Passes the variables on to the delegate, where it takes configurable system variables. */
	@Override
	public void useConfigurableSystemVariables(@NotNull calnolio.api.dashboard.systemvariable.ConfigurableSystemVariables systemVariables) {
		if (!(delegate instanceof ConfigurableDataProvider)) {
			throw new IllegalStateException("the delegate takes no configurable system variables: " + delegate.getClass().getName());
		}
		((ConfigurableDataProvider) delegate).useConfigurableSystemVariables(systemVariables);
	}

	@Override
	public void shutdown() {
		delegate.shutdown();
		values.clear();
	}
}
