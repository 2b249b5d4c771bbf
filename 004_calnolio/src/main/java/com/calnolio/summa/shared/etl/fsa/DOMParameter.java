package com.calnolio.summa.shared.etl.fsa;

import com.calnolio.lisa.datawrapper.data.ScriptTable;

import java.io.Serializable;
import java.util.Objects;

import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.other.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A parameter of a script as it travels between client and server: the script variable it sets
 * (by its ID), its name and type, its key and its value. The value must be serializable.
 */
public class DOMParameter implements Serializable {

	private final String name;
	private final UUID variableID;
	@Nullable
	private final DataType<?> dataType;
	@Nullable
	private final String key;
	@Nullable
	private Object value;

	protected DOMParameter(String name, UUID variableID, @Nullable DataType<?> dataType, @Nullable String key, @Nullable Object value) {
		this.name = name;
		this.variableID = Objects.requireNonNull(variableID);
		this.dataType = dataType;
		this.key = key;
		this.value = checkSerializable(value);
	}

	/** A copy of the parameter, with the same value. */
	public DOMParameter(@NotNull DOMParameter source) {
		this(source.name, source.variableID, source.dataType, source.key, source.value);
	}

	public static DOMParameter createDOMParameter(String name, UUID variableID, @Nullable DataType<?> dataType, @Nullable String key,
			@Nullable Object value) {
		return new DOMParameter(name, variableID, dataType, key, value);
	}

	public String getName() {
		return name;
	}

	public UUID getVariableID() {
		return variableID;
	}

	@Nullable
	public DataType<?> getDataType() {
		return dataType;
	}

	@Nullable
	public String getKey() {
		return key;
	}

	@Nullable
	public Serializable getValue() {
		return (Serializable) value;
	}

	public void setValue(@Nullable Object value) {
		this.value = checkSerializable(value);
	}

	@Nullable
	private static Object checkSerializable(@Nullable Object value) {
		if (value != null && !(value instanceof Serializable)) {
			throw new IllegalArgumentException("a parameter value must be serializable: " + value.getClass().getName());
		}
		return value;
	}

	/** The form a data value travels in: the data itself. */
	@NotNull
	public static Serializable wrapParameterValue(@NotNull Data<?> data) {
		return data;
	}

	/** The form a script table travels in: a container holding its columns and rows. */
	@NotNull
	public static Serializable wrapParameterValue(@NotNull ScriptTable table) {
		return new ScriptTableContainer(table);
	}

	/**
	 * The value of the parameter as the script uses it: a travelling table becomes a script table
	 * again, a data value stays as it is. Null when the parameter has no value or its variable isn't
	 * one of the script's (e.g. a parameter of an older version of the script).
	 *
	 * @param root the root of the script the parameter belongs to
	 */
	@Nullable
	public static Object unwrapParameter(@NotNull com.calnolio.common.dom.dashboard.elements.AbstractUIRootNode root,
			@NotNull DOMParameter parameter) {
		if (root.getVariable(parameter.getVariableID()) == null) {
			return null;
		}
		Object value = parameter.value;
		if (value instanceof ScriptTableContainer) {
			return ((ScriptTableContainer) value).createScriptTable();
		}
		return value;
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}
}
