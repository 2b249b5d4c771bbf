/*
 * Keeps a running program's variable values in a concurrent map and notifies per-key listeners
 * when a value actually changes. Setting null removes the key. System variable lookups first try
 * the values installed by useConfigurableSystemVariables, then fall back to the information given
 * at construction. shutdown clears both values and listeners.
 */
package com.calnolio.common.ide.dashboard;

import com.calnolio.common.ide.nodes.NodeResolver;
import com.calnolio.common.ide.nodes.structure.ProjectNode;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import ln.base_data.Data;
import ln.base_data.other.UUID;

import calnolio.api.dashboard.data.DashboardDataKey;
import calnolio.api.dashboard.systemvariable.ConfigurableSystemVariables;
import calnolio.api.dashboard.systemvariable.SystemVariableInformation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The values of a program's variables while it runs, by key, with listeners for their changes;
 * the system variables come from the given information, supplemented by configurable ones.
 */
public class IDEDashboardDataProvider extends AbstractIDEDashboardDataProvider {

	@NotNull
	private final ProjectNode projectNode;
	@NotNull
	private final NodeResolver nodeResolver;
	@NotNull
	private final SystemVariableInformation systemVariableInformation;
	@Nullable
	private volatile SystemVariableInformation configuredVariables;
	private final Map<DashboardDataKey, Data> values = new ConcurrentHashMap<>();
	/**
	 * Listener lists are copy-on-write, so setValue can iterate one while another thread adds or
	 * removes listeners without a ConcurrentModificationException.
	 */
	private final Map<DashboardDataKey, List<DataProviderListener>> listeners = new ConcurrentHashMap<>();

	public IDEDashboardDataProvider(@NotNull ProjectNode projectNode, @NotNull NodeResolver nodeResolver,
			@NotNull SystemVariableInformation systemVariableInformation) {
		this.projectNode = projectNode;
		this.nodeResolver = nodeResolver;
		this.systemVariableInformation = systemVariableInformation;
	}

	@NotNull
	public ProjectNode getProjectNode() {
		return projectNode;
	}

	@NotNull
	@Override
	public NodeResolver getNodeResolver() {
		return nodeResolver;
	}

	@Override
	public void useConfigurableSystemVariables(@NotNull ConfigurableSystemVariables systemVariables) {
		// only configurable variables that can be read back supplement the system variables
		configuredVariables = systemVariables instanceof SystemVariableInformation ? (SystemVariableInformation) systemVariables : null;
	}

	@Nullable
	@Override
	public Data getValue(@NotNull DashboardDataKey key) {
		return values.get(key);
	}

	@Override
	public void setValue(@NotNull DashboardDataKey key, @Nullable Data value) {
		// ConcurrentHashMap rejects null values, so null removes the key instead; either branch
		// returns the previous value for the change check below.
		Data old = value == null ? values.remove(key) : values.put(key, value);
		List<DataProviderListener> list = listeners.get(key);
		// Listeners fire only when the value differs by Objects.equals. Setting the same value
		// twice notifies once, and removing an absent key (null to null) notifies no one.
		if (list != null && !java.util.Objects.equals(old, value)) {
			for (DataProviderListener listener : list) {
				listener.valuesChanged(this, value);
			}
		}
	}

	@Override
	public void addDataProviderListener(@NotNull DashboardDataKey key, @NotNull DataProviderListener listener) {
		listeners.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
	}

	@Override
	public void removeDataProviderListener(@NotNull DashboardDataKey key, @NotNull DataProviderListener listener) {
		List<DataProviderListener> list = listeners.get(key);
		if (list != null) {
			list.remove(listener);
		}
	}

	@NotNull
	@Override
	public SystemVariableInformation getSystemVariableInformation() {
		return type -> {
			// The volatile field is read once, so one lookup uses a single snapshot even if it is
			// swapped meanwhile. The lambda reads it on each call, so later configuration also
			// reaches information returned earlier.
			SystemVariableInformation configured = configuredVariables;
			Data value = configured == null ? null : configured.getSystemVariableValue(type);
			return value != null ? value : systemVariableInformation.getSystemVariableValue(type);
		};
	}

	/** The node ID of a value held under the variable's name; null where none is held. */
	@Nullable
	@Override
	public UUID getLNVariableUUIDfor(@NotNull String variableName) {
		for (DashboardDataKey key : values.keySet()) {
			// Keys without a node UUID, or with a NIL one, are skipped. Where several keys match,
			// the map's iteration order decides which is returned.
			if (variableName.equals(key.getName()) && key.getNodeUUID() != null && !key.getNodeUUID().isNIL()) {
				return key.getNodeUUID();
			}
		}
		return null;
	}

	@Override
	public void shutdown() {
		listeners.clear();
		values.clear();
	}
}
