/*
 * Change event parameter holding a string of registered components. It is stored unchanged, so the
 * single constructor both creates it and reads it back from storage.
 */
package com.calnolio.sarah.database.model.changeevent.util.parameter;

import com.calnolio.changeevent.server.ChangeEventParameter;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Change event parameter: Registrierte Komponenten.
 */
public class RegisteredComponentsParameter extends ChangeEventParameter {

	public static final int KEY = 16;

	private final String value;

	public RegisteredComponentsParameter(@NotNull String components) {
		super(KEY);
		this.value = components;
	}


	@NotNull
	@Override
	public Data getColumnHeader() {
		return (Data) UIText.DE("Registrierte Komponenten");
	}

	@Override
	public boolean isObjectIDValue() {
		return false;
	}

	@Override
	public Object getColumnKey() {
		// Keep in step with the column order list of SarahChangeEventComparator.
		return "registeredComponentsParameterColumnKey";
	}

	@Override
	public Object getValue() {
		return value;
	}

	@Override
	protected String getPersistentValue() {
		return value;
	}
}
