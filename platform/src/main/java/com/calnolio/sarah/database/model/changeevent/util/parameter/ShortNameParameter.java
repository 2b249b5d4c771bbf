/*
 * Change event parameter holding a short name, stored as the plain string so that the one
 * constructor also reads the stored form back.
 */
package com.calnolio.sarah.database.model.changeevent.util.parameter;

import com.calnolio.changeevent.server.ChangeEventParameter;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Change event parameter: Kurzname.
 */
public class ShortNameParameter extends ChangeEventParameter {

	public static final int KEY = 14;

	private final String value;

	public ShortNameParameter(@NotNull String shortName) {
		super(KEY);
		this.value = shortName;
	}


	@NotNull
	@Override
	public Data getColumnHeader() {
		return (Data) UIText.DE("Kurzname");
	}

	@Override
	public boolean isObjectIDValue() {
		return false;
	}

	@Override
	public Object getColumnKey() {
		// Keep in step with the column order list of SarahChangeEventComparator.
		return "shortNameParameterColumnKey";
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
