/*
 * Adapts a simple table report to the table model and format model: the report's rows become table
 * rows, its column headers set the column count, and each column's header array supplies the label
 * rows, so the model reads the report directly rather than taking a copy.
 */
package com.calnolio.summa.client.misc.splitup.currencydifference;

import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.widgets.table.AbstractLNTableModelAndFormatModel;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;

/**
 * Shows a simple table report as a table: its rows, and its column headers as label rows.
 */
final class CurrencyDifferenceReportTableModel extends AbstractLNTableModelAndFormatModel {

	private final SimpleTableReport report;

	CurrencyDifferenceReportTableModel(@NotNull SimpleTableReport report) {
		this.report = report;
	}

	@Override
	public int getRowCount() {
		return report.getRowCount();
	}

	@Override
	public int getColumnCount() {
		return report.getColumnHeaders().size();
	}

	@Override
	public int getColumnLabelRowCount() {
		int rows = 0;
		for (int column = 0; column < getColumnCount(); column++) {
			rows = Math.max(rows, report.getColumnHeaderRows(column).length);
		}
		return rows;
	}

	@Override
	public Object getColumnLabel(int row, int column) {
		Data[] headers = report.getColumnHeaderRows(column);
		int index = row + getColumnLabelRowCount();
		return index < headers.length ? headers[index] : null;
	}

	@Override
	public Object getDataItem(int row, int column) {
		// The row must lie within the report's rows; otherwise the list lookup throws.
		return report.getRows().get(row).getValue(column);
	}

	/** The report is shown, not edited. */
	@Override
	public boolean setDataItem(int row, int column, Object value) {
		return false;
	}
}
