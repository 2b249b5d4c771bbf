package com.calnolio.lisa.report;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Collects report rows as column values and copies them into a {@link SimpleTableReport}, one
 * report column per column key. A row without a value in a column gets an empty cell there.
 */
public class ColumnValueHandler {

	private final List<ColumnValue[]> rows = new ArrayList<>();
	private final Map<String, ColumnValue> columns = new LinkedHashMap<>();

	public void addColumnValues(@NotNull ColumnValue... values) {
		rows.add(values.clone());
		for (ColumnValue value : values) {
			columns.putIfAbsent(value.getColumnKey(), value);
		}
	}

	public int getRowCount() {
		return rows.size();
	}

	/**
	 * @param hideInvisible whether columns whose values are all marked invisible are left out
	 */
	public void fill(@NotNull SimpleTableReport report, boolean hideInvisible) {
		fill(report, hideInvisible, null);
	}

	/**
	 * @param columnKeyComparator orders the columns by their keys; null keeps them in priority and
	 *            then first-seen order
	 */
	public void fill(@NotNull SimpleTableReport report, boolean hideInvisible,
			@Nullable Comparator<Object> columnKeyComparator) {
		List<String> keys = new ArrayList<>();
		for (Map.Entry<String, ColumnValue> column : columns.entrySet()) {
			if (!hideInvisible || isVisible(column.getKey())) {
				keys.add(column.getKey());
			}
		}
		if (columnKeyComparator != null) {
			keys.sort(columnKeyComparator);
		} else {
			keys.sort(Comparator.comparingInt(key -> columns.get(key).getPriority()));
		}
		for (String key : keys) {
			report.addColumn(columns.get(key).getHeader());
		}
		for (ColumnValue[] values : rows) {
			SimpleTableReport.Row row = report.addRow();
			for (String key : keys) {
				ColumnValue value = find(values, key);
				if (value == null) {
					row.addValue(null);
				} else {
					row.addValue(value.getValue(), value.getSymbol(), value.getHref(), value.isHyperlinkStyle());
				}
			}
		}
	}

	private boolean isVisible(String key) {
		for (ColumnValue[] values : rows) {
			ColumnValue value = find(values, key);
			if (value != null && value.isVisible()) {
				return true;
			}
		}
		return false;
	}

	@Nullable
	private static ColumnValue find(ColumnValue[] values, String key) {
		for (ColumnValue value : values) {
			if (value.getColumnKey().equals(key)) {
				return value;
			}
		}
		return null;
	}
}
