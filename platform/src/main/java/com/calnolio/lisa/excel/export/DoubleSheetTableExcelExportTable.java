package com.calnolio.lisa.excel.export;

import com.calnolio.lisa.widgets.sheet.DoubleSheetTable;
import com.calnolio.lisa.widgets.table.LNCellFormat;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;

/**
 * Exports a double sheet table as one sheet: the rows of the first table, then those of the
 * second (e.g. its sums), under the column labels of the first.
 */
@SuppressWarnings("rawtypes")
public class DoubleSheetTableExcelExportTable implements ExcelExportTable {

	private final Data sheetName;
	private final LNTableExcelExportTable first;
	private final LNTableExcelExportTable second;

	public DoubleSheetTableExcelExportTable(@NotNull Data sheetName, @NotNull DoubleSheetTable table) {
		this.sheetName = sheetName;
		this.first = new LNTableExcelExportTable(table.getSheetTable1().getTable(), sheetName);
		this.second = new LNTableExcelExportTable(table.getSheetTable2().getTable(), sheetName);
	}

	private boolean inFirst(int row) {
		return row < first.getRowCount();
	}

	private int secondRow(int row) {
		return row - first.getRowCount();
	}

	@Override
	public void prepareExport() {
		first.prepareExport();
		second.prepareExport();
	}

	@Override
	public Data<?> getSheetName() {
		return sheetName;
	}

	@Override
	public int getColumnCount() {
		return Math.max(first.getColumnCount(), second.getColumnCount());
	}

	@Override
	public int getRowCount() {
		return first.getRowCount() + second.getRowCount();
	}

	@Override
	public int getRowLabelColumnCount() {
		return Math.max(first.getRowLabelColumnCount(), second.getRowLabelColumnCount());
	}

	@Override
	public int getColumnLabelRowCount() {
		return first.getColumnLabelRowCount();
	}

	@Override
	public int getColumnSpanning(int row, int column) {
		return inFirst(row) ? first.getColumnSpanning(row, column) : second.getColumnSpanning(secondRow(row), column);
	}

	@Override
	public Object getDataItem(int row, int column) {
		if (inFirst(row)) {
			return column < first.getColumnCount() ? first.getDataItem(row, column) : null;
		}
		return column < second.getColumnCount() ? second.getDataItem(secondRow(row), column) : null;
	}

	@Override
	public Object getColumnLabel(int row, int column) {
		return column < first.getColumnCount() ? first.getColumnLabel(row, column) : null;
	}

	@Override
	public Object getRowLabel(int row, int column) {
		if (inFirst(row)) {
			return column >= -first.getRowLabelColumnCount() ? first.getRowLabel(row, column) : null;
		}
		return column >= -second.getRowLabelColumnCount() ? second.getRowLabel(secondRow(row), column) : null;
	}

	@Override
	public LNCellFormat getCellFormat(int row, int column) {
		return inFirst(row) ? first.getCellFormat(row, column) : second.getCellFormat(secondRow(row), column);
	}

	@Override
	public int getRowHeight(int row) {
		return inFirst(row) ? first.getRowHeight(row) : second.getRowHeight(secondRow(row));
	}

	@Override
	public int getColumnWidth(int column) {
		return column < first.getColumnCount() ? first.getColumnWidth(column) : second.getColumnWidth(column);
	}
}
