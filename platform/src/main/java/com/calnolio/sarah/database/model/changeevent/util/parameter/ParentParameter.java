/*
 * Change event parameter naming the parent element by its object ID. Only the ID is kept, as a
 * Long, and it is stored as its decimal string.
 */
package com.calnolio.sarah.database.model.changeevent.util.parameter;

import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.identifiable.database.model.Identifiable;
import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Change event parameter: Übergeordnetes Element.
 */
public class ParentParameter extends ChangeEventParameter {

	public static final int KEY = 10;

	private final Long value;

	public ParentParameter(@NotNull Identifiable parent) {
		super(KEY);
		// The ID is taken at construction, so the parameter holds no reference to the element
		// itself.
		this.value = parent.getObjectID();
	}

	/** Reads the form made by getPersistentValue. */
	public ParentParameter(@NotNull String persistentValue) {
		super(KEY);
		this.value = Long.valueOf(persistentValue);
	}

	@NotNull
	@Override
	public Data getColumnHeader() {
		return (Data) UIText.DE("Übergeordnetes Element");
	}

	@Override
	public boolean isObjectIDValue() {
		// Unlike the other parameters here, this one marks its value as an object ID.
		return true;
	}

	@Override
	public Object getColumnKey() {
		return "parentParameterColumnKey";
	}

	@Override
	public Object getValue() {
		return value;
	}

	@Override
	protected String getPersistentValue() {
		return Long.toString(value);
	}
}
