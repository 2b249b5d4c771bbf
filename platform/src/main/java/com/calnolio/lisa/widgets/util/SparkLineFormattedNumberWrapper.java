/*
 * Pairs a formatted number with a spark line model as one table cell value, so a cell formatter
 * can show both. toData and toString return only the number's data and text, so anything reading
 * the cell as data sees just the number.
 */
package com.calnolio.lisa.widgets.util;

import com.calnolio.lisa.util.FormattedNumber;

import ln.base_data.Data;
import ln.base_data.Translatable;
import ln.base_data.locale.DataFormatContext;

import org.jetbrains.annotations.NotNull;

/**
 * A cell value: a number shown together with a spark line (see {@link com.calnolio.lisa.widgets.table.SparkLineCellContentFormatter}).
 */
public class SparkLineFormattedNumberWrapper implements Translatable {

	private final FormattedNumber formattedNumber;
	private final SparkLineModel sparkLineModel;

	public SparkLineFormattedNumberWrapper(@NotNull FormattedNumber formattedNumber, @NotNull SparkLineModel sparkLineModel) {
		this.formattedNumber = formattedNumber;
		this.sparkLineModel = sparkLineModel;
	}

	@NotNull
	public FormattedNumber getFormattedNumber() {
		return formattedNumber;
	}

	@NotNull
	public SparkLineModel getSparkLineModel() {
		return sparkLineModel;
	}

	@NotNull
	@Override
	public Data toData() {
		return formattedNumber.toData();
	}

	@NotNull
	@Override
	public Data toData(@NotNull DataFormatContext context) {
		// The format context is ignored; both toData methods give the same result.
		return formattedNumber.toData();
	}

	@Override
	public String toString() {
		return formattedNumber.toString();
	}
}
