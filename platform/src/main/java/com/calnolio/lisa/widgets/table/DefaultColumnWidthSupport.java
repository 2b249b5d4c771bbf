package com.calnolio.lisa.widgets.table;

import java.util.HashMap;
import java.util.Map;

/**
 * Column widths and weights kept per column, with a default for the columns nothing was set for.
 */
public class DefaultColumnWidthSupport implements ColumnWidthSupport {

	private final int defaultWidth;
	private final double defaultWeight;
	private final Map<Integer, Integer> widths = new HashMap<>();
	private final Map<Integer, Double> weights = new HashMap<>();

	/** Columns are 100 pixels wide and keep their width by default. */
	public DefaultColumnWidthSupport() {
		this(AbstractLNTableModelAndFormatModel.DEFAULT_COLUMN_WIDTH, 0.0);
	}

	public DefaultColumnWidthSupport(int defaultWidth, double defaultWeight) {
		this.defaultWidth = defaultWidth;
		this.defaultWeight = defaultWeight;
	}

	@Override
	public int getColumnWidth(int columnIndex) {
		return widths.getOrDefault(columnIndex, defaultWidth);
	}

	/** Takes any positive width. */
	@Override
	public boolean setColumnWidth(int columnIndex, int width) {
		if (width <= 0) {
			return false;
		}
		Integer old = widths.put(columnIndex, width);
		return old == null || old != width;
	}

	@Override
	public double getColumnAdjustingWeight(int columnIndex) {
		return weights.getOrDefault(columnIndex, defaultWeight);
	}

	/** Takes any weight that is not negative. */
	@Override
	public boolean setColumnAdjustingWeight(int columnIndex, double weight) {
		if (weight < 0) {
			return false;
		}
		Double old = weights.put(columnIndex, weight);
		return old == null || old != weight;
	}
}
