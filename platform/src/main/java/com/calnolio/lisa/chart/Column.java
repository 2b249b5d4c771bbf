package com.calnolio.lisa.chart;

import java.util.Arrays;

import org.jetbrains.annotations.Nullable;

/**
 * One series of a chart: a label and a value per category (null where there is none).
 */
public class Column {

	private final Number[] values;
	private Object label;

	public Column(int size) {
		values = new Number[size];
	}

	public int size() {
		return values.length;
	}

	@Nullable
	public Number getValueAt(int index) {
		return values[index];
	}

	public void setValue(int index, @Nullable Number value) {
		values[index] = value;
	}

	@Nullable
	public Object getLabel() {
		return label;
	}

	public void setLabel(@Nullable Object label) {
		this.label = label;
	}

	@Override
	public String toString() {
		return label + Arrays.toString(values);
	}
}
