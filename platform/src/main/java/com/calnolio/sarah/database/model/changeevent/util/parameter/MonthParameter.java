/*
 * Change event parameter holding a month. Its stored form is the decimal string of the month's
 * persistent int, which the string constructor parses and hands to MonthFactory.createMonth.
 */
package com.calnolio.sarah.database.model.changeevent.util.parameter;

import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthFactory;
import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Change event parameter: Monat.
 */
public class MonthParameter extends ChangeEventParameter {

	public static final int KEY = 11;

	private final Month value;

	public MonthParameter(@NotNull Month month) {
		super(KEY);
		this.value = month;
	}

	/** Reads the form made by getPersistentValue. */
	public MonthParameter(@NotNull String persistentValue) {
		super(KEY);
		// Integer.parseInt throws NumberFormatException on a non-numeric stored value.
		this.value = MonthFactory.createMonth(Integer.parseInt(persistentValue));
	}

	@NotNull
	@Override
	public Data getColumnHeader() {
		return (Data) UIText.DE("Monat");
	}

	@Override
	public boolean isObjectIDValue() {
		return false;
	}

	@Override
	public Object getColumnKey() {
		// Also listed in the column order of SarahChangeEventComparator; keep both the same.
		return "monthParameterColumnKey";
	}

	@Override
	public Object getValue() {
		return value;
	}

	@Override
	protected String getPersistentValue() {
		return Integer.toString(value.toPersistent());
	}
}
