/*
 * Change event parameter holding a file length. It is stored as the decimal string of the number
 * and read back with Long.valueOf, so 2048 round-trips as "2048".
 */
package com.calnolio.sarah.database.model.changeevent.util.parameter;

import com.calnolio.changeevent.server.ChangeEventParameter;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Change event parameter: Dateigröße.
 */
public class FileLengthParameter extends ChangeEventParameter {

	public static final int KEY = 13;

	private final Long value;

	public FileLengthParameter(long fileLength) {
		super(KEY);
		this.value = fileLength;
	}

	/** Reads the form made by getPersistentValue. */
	public FileLengthParameter(@NotNull String persistentValue) {
		super(KEY);
		// A string that is not a decimal long throws NumberFormatException.
		this.value = Long.valueOf(persistentValue);
	}

	@NotNull
	@Override
	public Data getColumnHeader() {
		return (Data) UIText.DE("Dateigröße");
	}

	@Override
	public boolean isObjectIDValue() {
		return false;
	}

	@Override
	public Object getColumnKey() {
		// This string also appears in the column order list of SarahChangeEventComparator, so both
		// must change together.
		return "fileLengthParameterColumnKey";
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
