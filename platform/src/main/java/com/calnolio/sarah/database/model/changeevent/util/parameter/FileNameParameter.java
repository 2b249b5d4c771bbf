/*
 * Change event parameter holding a file name. Its stored form is the name itself, so the one
 * constructor serves both for new events and for reading stored ones.
 */
package com.calnolio.sarah.database.model.changeevent.util.parameter;

import com.calnolio.changeevent.server.ChangeEventParameter;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Change event parameter: Dateiname.
 */
public class FileNameParameter extends ChangeEventParameter {

	public static final int KEY = 12;

	private final String value;

	public FileNameParameter(@NotNull String fileName) {
		super(KEY);
		this.value = fileName;
	}


	@NotNull
	@Override
	public Data getColumnHeader() {
		return (Data) UIText.DE("Dateiname");
	}

	@Override
	public boolean isObjectIDValue() {
		return false;
	}

	@Override
	public Object getColumnKey() {
		// Must match the key in the column order list of SarahChangeEventComparator.
		return "fileNameParameterColumnKey";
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
