package com.calnolio.common.dom.script.util;

import calnolio.api.dashboard.data.DashboardDataKey;
import calnolio.api.dashboard.fidataaccess.DataProvider;
import calnolio.api.dashboard.systemvariable.SystemVariableInformation;

import com.calnolio.common.dom.base.data.ParameterDataType;
import com.calnolio.common.dom.base.node.AbstractDOMNode;
import com.calnolio.common.dom.dashboard.elements.AbstractUIRootNode;
import com.calnolio.common.dom.script.elements.properties.Variable;
import com.calnolio.lisa.datawrapper.data.ScriptTable;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import ln.base_data.Data;
import ln.base_data.other.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The values of the variables (data values and script tables) of a document, by the element ID
 * of the variable; as {@link DataProvider} the key of a variable is its element ID as text.
 * Listeners of a variable hear of its changes while the value change handler is enabled.
 */
public abstract class DOMVariableDataProvider implements DataProvider {

	private final Map<UUID, List<DataProviderListener>> listeners = new ConcurrentHashMap<>();
	private volatile boolean valueChangeHandlerEnabled = true;

	/** The root of the document whose variables are provided. */
	@NotNull
	public abstract AbstractUIRootNode getUIRootNode();

	@Nullable
	protected abstract Data getVariableValue(UUID variableID);

	protected abstract void setVariableValue(UUID variableID, Data value);

	@Nullable
	protected abstract ScriptTable getScriptTableValue(UUID scriptTableID);

	protected abstract void setScriptTableValue(UUID scriptTableID, ScriptTable value);

	@Nullable
	public Data getValue(@NotNull UUID variableID) {
		return getVariableValue(variableID);
	}

	public void setValue(@NotNull UUID variableID, @Nullable Data value) {
		setVariableValue(variableID, value);
	}

	@Nullable
	public ScriptTable getScriptTable(@NotNull UUID scriptTableID) {
		return getScriptTableValue(scriptTableID);
	}

	public void setScriptTable(@NotNull UUID scriptTableID, @NotNull ScriptTable value) {
		setScriptTableValue(scriptTableID, value);
	}

	/**
	 * The current values of all variables of the document by element ID: a data value for a
	 * variable, a script table for a table; variables without a value are left out.
	 */
	@NotNull
	public Map<UUID, Object> getValues() {
		Map<UUID, Object> values = new java.util.LinkedHashMap<>();
		java.util.Iterator<AbstractDOMNode> iterator = getUIRootNode().getTreeIterator();
		while (iterator.hasNext()) {
			AbstractDOMNode node = iterator.next();
			Object value = null;
			if (node instanceof Variable) {
				value = getValue(((Variable) node).getElementID());
			} else if (node instanceof com.calnolio.common.dom.script.elements.properties.TableValueElement) {
				value = getScriptTable(((com.calnolio.common.dom.script.elements.properties.TableValueElement) node).getElementID());
			}
			if (value != null) {
				values.put(((com.calnolio.common.dom.script.elements.ScriptElement) node).getElementID(), value);
			}
		}
		return values;
	}

	/** The variable (or other element) with the ID; null if the document has none. */
	@Nullable
	public AbstractDOMNode getVariable(@NotNull UUID variableID) {
		return getUIRootNode().getVariable(variableID);
	}

	/** The name of the variable; null if there is none with the ID. */
	@Nullable
	public String getName(@NotNull UUID variableID) {
		AbstractDOMNode variable = getVariable(variableID);
		return variable == null ? null : variable.toString();
	}

	/** The kind of parameter the variable makes: by its data type, a script table without one. */
	@NotNull
	public ParameterDataType getParameterDataType(@NotNull UUID variableID) {
		AbstractDOMNode variable = getVariable(variableID);
		return variable instanceof Variable ? ParameterDataType.getParameterDataTypeFor(((Variable) variable).getStaticDataType())
				: ParameterDataType.SCRIPT_TABLE_PARAMETER_DATA_TYPE;
	}

	@Nullable
	@Override
	public UUID getLNVariableUUIDfor(@NotNull String variableName) {
		Variable variable = getUIRootNode().findVariable(variableName);
		return variable == null ? null : variable.getElementID();
	}

	/** Sets the document's variable of the system variable, where the document declares one, to the value. */
	public void initSystemVariableValue(@NotNull calnolio.api.dashboard.systemvariable.SystemVariableType type, boolean value) {
		UUID id = getLNVariableUUIDfor(type.getVariableName());
		if (id != null) {
			setValue(id, ln.base_data.other.Bool.valueOf(value));
		}
	}

	/**
	 * Stops telling listeners of changes, e.g. while values are loaded.
	 *
	 * @param notifyWhenEnabled unused by this provider; subclasses may resend changes on enabling
	 */
	public void disableValueChangeHandler(boolean notifyWhenEnabled) {
		valueChangeHandlerEnabled = false;
	}

	public void enableValueChangeHandler() {
		valueChangeHandlerEnabled = true;
	}

	public boolean isValueChangeHandlerEnabled() {
		return valueChangeHandlerEnabled;
	}

	/** Whether a change of the script table is told to listeners; by default every one is. */
	protected boolean shouldCreateEvent(@NotNull UUID scriptTableID) {
		return true;
	}

	/** The value as listeners get it: null for NIL. */
	@Nullable
	protected Object toDisplayableObject(@Nullable Data value) {
		return value == null || value.isNIL() ? null : value;
	}

	/** Tells the listeners of the variable that it changed from the old value. */
	protected void fireModelChanged(@NotNull UUID variableID, @Nullable Object oldValue) {
		if (!valueChangeHandlerEnabled) {
			return;
		}
		List<DataProviderListener> list = listeners.get(variableID);
		if (list != null) {
			for (DataProviderListener listener : list) {
				listener.valuesChanged(this, oldValue);
			}
		}
	}

	@Nullable
	private static UUID toUUID(@NotNull DashboardDataKey key) {
		UUID id = UUID.fromString(key.getName());
		return id == null || id.isNIL() ? null : id;
	}

	@Nullable
	@Override
	public Data getValue(@NotNull DashboardDataKey key) {
		UUID id = toUUID(key);
		return id == null ? null : getValue(id);
	}

	@Override
	public void setValue(@NotNull DashboardDataKey key, @Nullable Data value) {
		UUID id = toUUID(key);
		if (id == null) {
			throw new IllegalArgumentException("no variable key: " + key);
		}
		setValue(id, value);
	}

	@Override
	public void addDataProviderListener(@NotNull DashboardDataKey key, @NotNull DataProviderListener listener) {
		UUID id = toUUID(key);
		if (id != null) {
			listeners.computeIfAbsent(id, k -> new CopyOnWriteArrayList<>()).add(listener);
		}
	}

	@Override
	public void removeDataProviderListener(@NotNull DashboardDataKey key, @NotNull DataProviderListener listener) {
		UUID id = toUUID(key);
		List<DataProviderListener> list = id == null ? null : listeners.get(id);
		if (list != null) {
			list.remove(listener);
		}
	}

	/** No system variables by default. */
	@NotNull
	@Override
	public SystemVariableInformation getSystemVariableInformation() {
		return type -> null;
	}

	@Override
	public void shutdown() {
		listeners.clear();
	}
}
