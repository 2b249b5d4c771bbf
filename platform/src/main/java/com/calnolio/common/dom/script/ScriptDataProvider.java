/*
 * Keeps the variable values and script tables of one script run in concurrent maps keyed by
 * element ID, read and written through the protected getters and setters the
 * DOMVariableDataProvider base class declares. A variable with no stored value falls back to the
 * value its Variable element in the document holds. Setting a value fires a model change carrying
 * the previous value; shutdown clears both maps after the base class has shut down.
 */
package com.calnolio.common.dom.script;

import calnolio.api.dashboard.systemvariable.SystemVariableInformation;
import calnolio.api.dashboard.systemvariable.SystemVariableType;

import com.calnolio.common.dom.dashboard.elements.AbstractUIRootNode;
import com.calnolio.common.dom.script.elements.properties.Variable;
import com.calnolio.common.dom.script.util.DOMVariableDataProvider;
import com.calnolio.lisa.datawrapper.data.ScriptTable;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ln.base_data.Data;
import ln.base_data.other.UUID;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The variable values of one run of a script, kept in this provider, with the values of the
 * system variables (script name, user ...) given at construction.
 */
public class ScriptDataProvider extends DOMVariableDataProvider {

	@NotNull
	private final AbstractUIRootNode rootNode;
	private final Map<SystemVariableType, Object> systemVariables;
	private final Map<UUID, Data> values = new ConcurrentHashMap<>();
	private final Map<UUID, ScriptTable> tables = new ConcurrentHashMap<>();

	public ScriptDataProvider(@NotNull AbstractUIRootNode rootNode, @NotNull Map<SystemVariableType, Object> systemVariables) {
		this.rootNode = rootNode;
		// The given map is copied, so later changes to it don't reach this provider; an empty one
		// takes the other constructor because EnumMap's map-copy constructor throws on an empty
		// map that is not an EnumMap.
		this.systemVariables = systemVariables.isEmpty() ? new EnumMap<>(SystemVariableType.class) : new EnumMap<>(systemVariables);
	}

	@NotNull
	@Override
	public AbstractUIRootNode getUIRootNode() {
		return rootNode;
	}

	@Nullable
	@Override
	protected Data getVariableValue(UUID variableID) {
		// a variable given no value here has the one the script gives it
		Data value = values.get(variableID);
		// A stored value wins; only when none is stored and the ID names a Variable does the
		// document's value come back, otherwise null.
		return value == null && getVariable(variableID) instanceof Variable ? ((Variable) getVariable(variableID)).getValue() : value;
	}

	@Override
	protected void setVariableValue(UUID variableID, Data value) {
		// A null value removes the entry, since ConcurrentHashMap holds no nulls; either way the
		// old value (null if none) goes with the event, turned into a displayable object.
		Data old = value == null ? values.remove(variableID) : values.put(variableID, value);
		fireModelChanged(variableID, toDisplayableObject(old));
	}

	@Nullable
	@Override
	protected ScriptTable getScriptTableValue(UUID scriptTableID) {
		return tables.get(scriptTableID);
	}

	@Override
	protected void setScriptTableValue(UUID scriptTableID, ScriptTable value) {
		ScriptTable old = tables.put(scriptTableID, value);
		// Unlike a variable change, a table change fires an event only when shouldCreateEvent
		// allows it for the ID.
		if (shouldCreateEvent(scriptTableID)) {
			fireModelChanged(scriptTableID, old);
		}
	}

	/** The system variables as data: data values as they are, others as their text. */
	@NotNull
	@Override
	public SystemVariableInformation getSystemVariableInformation() {
		return type -> {
			Object value = systemVariables.get(type);
			// For example, a Data value comes back as it is, a Long becomes its text via
			// String.valueOf, and a type with no entry gives null.
			if (value == null || value instanceof Data) {
				return (Data) value;
			}
			return Text.safeValueOf(String.valueOf(value));
		};
	}

	@Override
	public void shutdown() {
		super.shutdown();
		values.clear();
		tables.clear();
	}
}
