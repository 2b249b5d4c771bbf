/*
 * Change event parameter holding a state as a byte, stored as its decimal string: state -3 is
 * stored as "-3" and read back with Byte.valueOf.
 */
package com.calnolio.sarah.database.model.changeevent.util.parameter;

import com.calnolio.changeevent.server.ChangeEventParameter;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Change event parameter: Status.
 */
public class StateParameter extends ChangeEventParameter {

	public static final int KEY = 15;

	private final Byte value;

	public StateParameter(byte state) {
		super(KEY);
		this.value = state;
	}

	/** Reads the form made by getPersistentValue. */
	public StateParameter(@NotNull String persistentValue) {
		super(KEY);
		// Byte.valueOf throws NumberFormatException for non-numeric text and for numbers outside
		// -128..127, such as "200".
		this.value = Byte.valueOf(persistentValue);
	}

	@NotNull
	@Override
	public Data getColumnHeader() {
		return (Data) UIText.DE("Status");
	}

	@Override
	public boolean isObjectIDValue() {
		return false;
	}

	@Override
	public Object getColumnKey() {
		return "stateParameterColumnKey";
	}

	@Override
	public Object getValue() {
		return value;
	}

	@Override
	protected String getPersistentValue() {
		return Byte.toString(value);
	}
}
