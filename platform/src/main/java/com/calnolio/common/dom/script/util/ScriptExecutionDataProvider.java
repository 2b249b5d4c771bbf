package com.calnolio.common.dom.script.util;

import calnolio.api.dashboard.systemvariable.SystemVariableInformation;

import com.calnolio.common.dom.dashboard.elements.AbstractUIRootNode;
import com.calnolio.lisa.datawrapper.data.ScriptTable;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ln.base_data.Data;
import ln.base_data.other.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The values of one execution of a script: it starts with the values of the given provider and
 * keeps its own changes (the provider stays as it is), remembering which variables changed.
 */
public class ScriptExecutionDataProvider extends DOMVariableDataProvider {

	@NotNull
	private final DOMVariableDataProvider scriptDataProvider;
	private final Map<UUID, Data> values = new ConcurrentHashMap<>();
	private final Map<UUID, ScriptTable> tables = new ConcurrentHashMap<>();
	private final Set<UUID> changedVariableKeys = Collections.synchronizedSet(new LinkedHashSet<>());
	private final Set<UUID> changedScriptTableKeys = Collections.synchronizedSet(new LinkedHashSet<>());
	private volatile boolean recordChanges = true;
	@Nullable
	private volatile DOMVariableDataProvider simulatedScriptDataProvider;

	public ScriptExecutionDataProvider(@NotNull DOMVariableDataProvider scriptDataProvider) {
		this.scriptDataProvider = scriptDataProvider;
	}

	@NotNull
	protected DOMVariableDataProvider getScriptDataProvider() {
		DOMVariableDataProvider provider = simulatedScriptDataProvider;
		return provider != null ? provider : scriptDataProvider;
	}

	/**
	 * Until {@link #endSimulation()}, the script, its variables and the values not set here are taken
	 * from the given provider instead of the one this provider was made with.
	 */
	public void simulate(@NotNull DOMVariableDataProvider provider) {
		simulatedScriptDataProvider = provider;
	}

	public void endSimulation() {
		simulatedScriptDataProvider = null;
	}

	@NotNull
	@Override
	public AbstractUIRootNode getUIRootNode() {
		return getScriptDataProvider().getUIRootNode();
	}

	/** While disabled, values set are taken as the starting state, not as changes. */
	@Override
	public void disableValueChangeHandler(boolean notifyWhenEnabled) {
		super.disableValueChangeHandler(notifyWhenEnabled);
		recordChanges = false;
	}

	@Override
	public void enableValueChangeHandler() {
		super.enableValueChangeHandler();
		recordChanges = true;
	}

	@Nullable
	@Override
	protected Data getVariableValue(UUID variableID) {
		return values.containsKey(variableID) ? values.get(variableID) : getScriptDataProvider().getVariableValue(variableID);
	}

	@Override
	protected void setVariableValue(UUID variableID, Data value) {
		Data old = getVariableValue(variableID);
		values.put(variableID, value == null ? ln.base_data.text.Text.NIL : value);
		if (recordChanges) {
			changedVariableKeys.add(variableID);
		}
		fireModelChanged(variableID, toDisplayableObject(old));
	}

	@Nullable
	@Override
	protected ScriptTable getScriptTableValue(UUID scriptTableID) {
		return tables.containsKey(scriptTableID) ? tables.get(scriptTableID) : getScriptDataProvider().getScriptTableValue(scriptTableID);
	}

	@Override
	protected void setScriptTableValue(UUID scriptTableID, ScriptTable value) {
		ScriptTable old = getScriptTableValue(scriptTableID);
		tables.put(scriptTableID, value);
		if (recordChanges) {
			changedScriptTableKeys.add(scriptTableID);
		}
		if (shouldCreateEvent(scriptTableID)) {
			fireModelChanged(scriptTableID, old);
		}
	}

	/** The variables whose values were changed during the execution. */
	@NotNull
	public Set<UUID> getChangedVariableKeys() {
		synchronized (changedVariableKeys) {
			return new LinkedHashSet<>(changedVariableKeys);
		}
	}

	/** The script tables that were changed during the execution. */
	@NotNull
	public Set<UUID> getChangedScriptTableKeys() {
		synchronized (changedScriptTableKeys) {
			return new LinkedHashSet<>(changedScriptTableKeys);
		}
	}

	@NotNull
	@Override
	public SystemVariableInformation getSystemVariableInformation() {
		return getScriptDataProvider().getSystemVariableInformation();
	}
}
